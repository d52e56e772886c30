-- Sample rows for the target-app provider stand-in, loaded by AppHost (-Dhost.data picks another file)
INSERT INTO tasks (_ID, _GID, name, notes, status, exp, coin, categoryId) VALUES (1, 1, 'Morning run', '5 km', 0, 20, 10, 1);
INSERT INTO tasks (_ID, _GID, name, notes, status, exp, coin, categoryId) VALUES (2, 2, 'Read a chapter', NULL, 0, 10, 5, 1);
INSERT INTO history (_ID, _GID, name, status, endTime) VALUES (1, 1, 'Morning run', 1, 1700000000000);
INSERT INTO tasks_categories (_ID, name, "order") VALUES (1, 'Health', 0);
INSERT INTO items (_ID, name, "desc", price, ownNumber, categoryId) VALUES (1, 'Coffee', 'A cup of coffee', 30, 2, 1);
INSERT INTO items_categories (_ID, name, "order") VALUES (1, 'Treats', 0);
INSERT INTO skills (_ID, name, "desc", level, exp, color) VALUES (1, 'Strength', 'Physical training', 3, 250, -65536);
INSERT INTO feelings (_ID, title, content, time) VALUES (1, 'Good day', 'Finished the run', 1700000000000);
INSERT INTO pomodoro_records (_ID, startTime, endTime, duration, reward) VALUES (1, 1700000000000, 1700001500000, 1500000, 2.5);
