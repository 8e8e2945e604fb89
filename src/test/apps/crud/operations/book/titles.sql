/**
 * @anonymous
 */
select title from book order by id
