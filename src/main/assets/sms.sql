CREATE TABLE users (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  email TEXT,
  password TEXT,
  kpublic TEXT,
  kprivate TEXT,
  active TEXT,
  name TEXT,
  phone TEXT,
  currency TEXT,
  confirmed TEXT,
  country TEXT,
  sms_credits_trial TEXT,
  uid TEXT,
  balance TEXT,
  tarif TEXT
);
CREATE TABLE sender_names (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid INTEGER,
  name TEXT,
  `default` INTEGER
);
CREATE TABLE countryes (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  ctrShortName TEXT,
  ctrName TEXT,
  ctrRuName TEXT
);
CREATE TABLE history (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  did TEXT,
  recipiants TEXT
);
CREATE TABLE taskinfo (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  uid TEXT,
  taskid TEXT,
  timediff TEXT
);
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('UA', 'Ukraine', 'Украина');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('RU', 'Russian Federation', 'Россия');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('KZ', 'Kazakhstan', 'Казахстан');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('MD', 'Moldavia', 'Молдова');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('BY', 'Belarus', 'Беларусь');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('US', 'United States', 'США');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('GB', 'United Kingdom', 'Великобритания');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('DE', 'Germany', 'Германия');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('PL', 'Poland', 'Польша');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('LV', 'Latvia', 'Латвия');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('GE', 'Georgia', 'Грузия');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('UZ', 'Uzbekistan', 'Узбекистан');
INSERT INTO countryes (ctrShortName, ctrName, ctrRuName) VALUES ('IL', 'Israel', 'Израиль');
