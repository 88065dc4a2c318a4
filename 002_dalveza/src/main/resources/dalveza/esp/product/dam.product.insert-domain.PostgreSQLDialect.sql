-- The product's domain. dam.user is the product's user (the login code looks users up as
-- dam.user); it extends esp.user, and the administrator is one.
insert into domaindef (name, version) values ('dam', 1);

insert into entitydef (name, parentdef, domain_id) select 'dam.user', 'esp.user', d.id from domaindef d where d.name = 'dam';

update entity set entitydef = 'dam.user' where guid = '66C03170-4981-43FF-888E-584FA10A8889';
