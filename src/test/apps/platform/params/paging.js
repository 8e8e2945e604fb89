/**
 * Paging parameters.
 * @param {integer} [page] the page
 * @param {integer} [size] the page size
 */
