/**
 * @param {string} name
 * @anonymous
 */
function hello(name) {
    return {text: 'Hello ' + name};
}
