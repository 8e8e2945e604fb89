insert into item (id, name) values (3, 'plum');
