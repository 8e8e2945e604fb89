/**
 * Script values handed to a module bean.
 * @anonymous
 */
function values() {
    var utils = require('bean:utils');
    return {decimal: utils.json(new Number(0.1)), array: utils.json([[1, 2], {a: new Number(2.5)}]), empty: typeof require('empty')};
}
