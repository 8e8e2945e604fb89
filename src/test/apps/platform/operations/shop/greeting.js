/**
 * A greeting.
 * @param {string} name the name
 * @return {Greeting} the greeting
 * @anonymous
 */
function greeting(name) {
    return {message: 'Hi ' + name};
}
