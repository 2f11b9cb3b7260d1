-- sand ERP: databases soft and basic, their tables and seed rows (MariaDB, lower_case_table_names=1)
DROP DATABASE IF EXISTS soft;
DROP DATABASE IF EXISTS basic;
CREATE DATABASE basic CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE DATABASE soft CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'sand'@'localhost' IDENTIFIED BY 'sand';
CREATE USER IF NOT EXISTS 'sand'@'127.0.0.1' IDENTIFIED BY 'sand';
GRANT ALL ON basic.* TO 'sand'@'localhost';
GRANT ALL ON soft.* TO 'sand'@'localhost';
GRANT ALL ON basic.* TO 'sand'@'127.0.0.1';
GRANT ALL ON soft.* TO 'sand'@'127.0.0.1';

USE basic;

CREATE TABLE employee (
	id VARCHAR(32) PRIMARY KEY,
	username VARCHAR(50) NOT NULL UNIQUE,
	password VARCHAR(100),
	remark VARCHAR(200),
	createdate TIMESTAMP NULL
) ENGINE=InnoDB;

CREATE TABLE role (
	id VARCHAR(32) PRIMARY KEY,
	name VARCHAR(50)
) ENGINE=InnoDB;

CREATE TABLE function (
	id VARCHAR(32) PRIMARY KEY,
	name VARCHAR(50)
) ENGINE=InnoDB;

CREATE TABLE re_user_role (
	id VARCHAR(32) PRIMARY KEY,
	userid VARCHAR(32),
	roleid VARCHAR(32),
	FOREIGN KEY (userid) REFERENCES employee (id),
	FOREIGN KEY (roleid) REFERENCES role (id)
) ENGINE=InnoDB;

CREATE TABLE re_fun_role (
	id VARCHAR(32) PRIMARY KEY,
	funid VARCHAR(32),
	roleid VARCHAR(32),
	FOREIGN KEY (funid) REFERENCES function (id),
	FOREIGN KEY (roleid) REFERENCES role (id)
) ENGINE=InnoDB;

CREATE TABLE annex (
	id VARCHAR(32) PRIMARY KEY,
	bizid VARCHAR(32),
	annexname VARCHAR(200),
	annexurl VARCHAR(500),
	url VARCHAR(500),
	suffix VARCHAR(20),
	filesize BIGINT,
	history VARCHAR(2),
	type VARCHAR(20),
	isvip VARCHAR(2),
	property VARCHAR(50),
	remarks VARCHAR(200),
	deleted INT,
	creator VARCHAR(32),
	createdate TIMESTAMP NULL
) ENGINE=InnoDB;

CREATE TABLE team (
	id VARCHAR(32) PRIMARY KEY,
	teamname VARCHAR(100),
	purpose VARCHAR(500),
	signature VARCHAR(500),
	photoid VARCHAR(32),
	leader VARCHAR(32),
	teamscore INT,
	totaltask INT,
	successtask INT,
	totalsum INT,
	teamusersum INT,
	creator VARCHAR(32),
	createdate TIMESTAMP NULL,
	FOREIGN KEY (leader) REFERENCES employee (id)
) ENGINE=InnoDB;

CREATE TABLE re_team_user (
	id VARCHAR(32) PRIMARY KEY,
	teamid VARCHAR(32),
	userid VARCHAR(32),
	state INT,
	createdate TIMESTAMP NULL,
	FOREIGN KEY (teamid) REFERENCES team (id),
	FOREIGN KEY (userid) REFERENCES employee (id)
) ENGINE=InnoDB;

CREATE TABLE v_dictionary (
	id VARCHAR(32) PRIMARY KEY,
	name VARCHAR(100),
	parentid VARCHAR(32)
) ENGINE=InnoDB;

CREATE TABLE concern (
	id VARCHAR(32) PRIMARY KEY,
	teamid VARCHAR(32),
	taskclassid VARCHAR(32),
	FOREIGN KEY (teamid) REFERENCES team (id),
	FOREIGN KEY (taskclassid) REFERENCES v_dictionary (id)
) ENGINE=InnoDB;

CREATE TABLE whatyoudo (
	id VARCHAR(32) PRIMARY KEY,
	userid VARCHAR(32),
	teamid VARCHAR(32),
	content VARCHAR(1000),
	type VARCHAR(20),
	creator VARCHAR(32),
	createdate TIMESTAMP NULL,
	FOREIGN KEY (userid) REFERENCES employee (id),
	FOREIGN KEY (teamid) REFERENCES team (id)
) ENGINE=InnoDB;

-- password: salt:PBKDF2WithHmacSHA256 as LoginAH.hash makes it; the plain passwords equal the usernames
INSERT INTO employee (id, username, password, remark) VALUES
	('EMPL1', 'admin', '4f324cff1ee654cb944f17ca764ff1b2:bde557d29aa43f13349407c6be58a0494cdbd65766fc4094ef8a9ef2f7a57ae7', '管理员'),
	('EMPL2', 'zhang', '37c8881dad3ccab9246175b3f8fae670:ed9a9419a37470477def177336529f64d0b9d7e58cf1a75f7de032b1c5ff1d55', NULL),
	('EMPL3', 'li', '0b673ab1935a81c71a8c3a72ab38283c:22ae1e99d53453f86ecb1c8fca14e5f2c44301925a0fae41d2334e1fd7fbc4c5', NULL),
	('xiek', 'xiek', 'ee1561a2d86532fa9aa82875e3baf5dc:0f71a080f7903e26cfea6a12760126d4fb6e4343db35925a9942380deefabe97', '谢可');
INSERT INTO role (id, name) VALUES ('ROLE1', '系统管理员');
INSERT INTO function (id, name) VALUES
	('doquery', '执行查询'), ('doupdate', '执行更新'), ('debug', '调试日志'), ('gc', '垃圾回收'),
	('issue', '发布公告'), ('viewconn', '连接池'), ('clearcache', '缓存'), ('unlock', '解锁'),
	('delNotice', '删除公告');
INSERT INTO re_user_role (id, userid, roleid) VALUES ('RE_U1', 'EMPL1', 'ROLE1');
INSERT INTO re_fun_role (id, funid, roleid) SELECT CONCAT('RE_F', id), id, 'ROLE1' FROM function;
INSERT INTO annex (id, annexname, annexurl, url, suffix, history) VALUES
	('ANNE14514412', 'team.png', 'src/main/webapp/images/team/', 'images/team/ANNE14514412.png', '.png', '1');
INSERT INTO v_dictionary (id, name, parentid) VALUES
	('TC01', '设计', 'parenttclass'), ('TC02', '开发', 'parenttclass'),
	('TC0101', '界面设计', 'TC01'), ('TC0102', '平面设计', 'TC01'),
	('TC0201', 'Java 开发', 'TC02'), ('TC0202', '网页开发', 'TC02');

USE soft;

CREATE TABLE soft_notice (
	id VARCHAR(32) PRIMARY KEY,
	content VARCHAR(2000),
	tme TIMESTAMP NULL,
	creator VARCHAR(32),
	createdate TIMESTAMP NULL
) ENGINE=InnoDB;

CREATE TABLE soft_missionlist (
	id VARCHAR(32) PRIMARY KEY,
	num_pro VARCHAR(50),
	title VARCHAR(200),
	adt VARCHAR(2),
	date_ask_begin VARCHAR(10),
	date_begin VARCHAR(10)
) ENGINE=InnoDB;

CREATE TABLE soft_pcode (
	id VARCHAR(32) PRIMARY KEY,
	num_pro VARCHAR(50),
	proger VARCHAR(100),
	finday VARCHAR(50),
	pencent INT,
	desb VARCHAR(10),
	daytime_ask INT
) ENGINE=InnoDB;

CREATE TABLE soft_report (
	id VARCHAR(32) PRIMARY KEY,
	procode VARCHAR(50),
	content VARCHAR(1000),
	createdate TIMESTAMP NULL
) ENGINE=InnoDB;
