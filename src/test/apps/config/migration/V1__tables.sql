create table shelf (id int primary key, name varchar(50));
create table item (id int primary key, title varchar(50), shelf_id int, constraint fk_shelf foreign key (shelf_id) references shelf(id));
insert into shelf values (1, 'Top');
insert into item values (1, 'Cup', 1);
