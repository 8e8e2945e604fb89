/*
-- name: nameOf
select name from item where id = :id
*/
exports.note = 'from js';
exports.say = function (name) { return 'Hello ' + name; };
exports.nameOf = function (id) { return require('dao').query('nameOf', {id: id})[0].name; };
