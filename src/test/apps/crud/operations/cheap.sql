/**
 * @param {decimal} max
 * @anonymous
 */
select title from book where price < :max order by price
