/**
 * Counts through a function of a module.
 * @responses Ok
 * @anonymous
 */
function count() {
    return {message: 'count ' + require('counter').next()};
}
