var loads = 0;
exports.next = function () { return ++loads; };
