/**
 * @params Paging
 * @anonymous
 */
function paged(page, size) {
    return {page: page, size: size, count: 'count ' + require('counter').next()};
}
