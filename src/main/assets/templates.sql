CREATE TABLE message_tpl (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  cat TEXT,
  text TEXT,
  filtr TEXT
);
INSERT INTO message_tpl (cat, text, filtr) VALUES ('День рождения', 'С днём рождения! Желаю здоровья, счастья и удачи во всём!', '');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('День рождения', 'С днём рождения, дорогой! Пусть сбудутся все твои мечты!', 'Него');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('День рождения', 'С днём рождения, дорогая! Оставайся всегда такой же красивой и счастливой!', 'Неё');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('Новый год', 'С Новым годом! Пусть он принесёт радость, тепло и много приятных сюрпризов!', '');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('Новый год', 'С Новым годом! Желаю тебе успехов в работе и верных друзей рядом!', 'Него');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('Новый год', 'С Новым годом! Пусть этот год будет полон любви и улыбок!', 'Неё');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('8 Марта', 'С 8 Марта! Весеннего настроения, цветов и улыбок!', 'Неё');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('8 Марта', 'Поздравляем с Международным женским днём! Счастья и тепла!', '');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('23 Февраля', 'С Днём защитника Отечества! Крепкого здоровья, мужества и силы духа!', 'Него');
INSERT INTO message_tpl (cat, text, filtr) VALUES ('23 Февраля', 'Поздравляем с 23 Февраля! Мира, добра и уверенности в завтрашнем дне!', '');
