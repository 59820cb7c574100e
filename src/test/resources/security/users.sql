create table users (
    username varchar(50) primary key,
    password varchar(100) not null,
    role varchar(50) not null,
    enabled boolean default true not null,
    account_non_locked boolean default true not null,
    account_non_expired boolean default true not null,
    credentials_non_expired boolean default true not null,
    pwd_err_cnt int default 0 not null,
    pwd_expired_yn char(1) default 'N' not null,
    pwd_force_yn char(1) default 'N' not null,
    last_login timestamp
);
insert into users (username, password, role) values ('kim', '{noop}pw', 'ROLE_USER');
insert into users (username, password, role) values ('bad', '{noop}pw', 'ROLE_USER');
insert into users (username, password, role) values ('admin', '{noop}pw', 'ROLE_ADMIN');
insert into users (username, password, role, account_non_locked) values ('locked', '{noop}pw', 'ROLE_USER', false);
insert into users (username, password, role, enabled) values ('disabled', '{noop}pw', 'ROLE_USER', false);
insert into users (username, password, role, account_non_expired) values ('expired', '{noop}pw', 'ROLE_USER', false);
insert into users (username, password, role, credentials_non_expired) values ('stale', '{noop}pw', 'ROLE_USER', false);
insert into users (username, password, role, pwd_expired_yn) values ('old', '{noop}pw', 'ROLE_USER', 'Y');
insert into users (username, password, role, pwd_force_yn) values ('reset', '{noop}pw', 'ROLE_USER', 'Y');
