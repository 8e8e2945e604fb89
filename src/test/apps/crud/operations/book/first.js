/**
 * @anonymous
 */
function first() {
    return {first: true};
}
