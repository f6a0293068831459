CREATE TABLE app_config (app_name VARCHAR(64), config_key VARCHAR(128), config_value VARCHAR(255));
INSERT INTO app_config VALUES ('shop', 'defaults.mail.host', 'smtp.example.org');
INSERT INTO app_config VALUES ('shop', 'defaults.shop.title', 'Example Shop');
INSERT INTO app_config VALUES ('shop', 'web1.mail.host', 'smtp.web1.example.org');
