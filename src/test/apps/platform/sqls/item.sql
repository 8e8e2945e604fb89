-- name: names
select name from item order by id

-- name: longNames
select * from item where length(name) > 4
