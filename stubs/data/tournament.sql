-- Sample tournament rows for the data server stand-in: tournament.db. Dates are days from today
-- (offset), so the events stay current; the on-sale row at -2 is past and is dropped by the app.
CREATE TABLE tournament_table (_id INTEGER PRIMARY KEY, type INTEGER, tournament_name TEXT, year INTEGER, month INTEGER, day INTEGER, week TEXT, time TEXT, shop_name TEXT, region_flag INTEGER, favorite_flag INTEGER, tournament_flag INTEGER, goto_flag INTEGER, hp_url TEXT, todohuken TEXT, capacity TEXT, tel TEXT, address TEXT, address_url TEXT, regulation TEXT, bikou TEXT);
CREATE TEMP TABLE sample (id INTEGER, offset INTEGER, type INTEGER, name TEXT, time TEXT, shop TEXT, url TEXT, pref TEXT, capacity TEXT, tel TEXT, address TEXT, regulation TEXT, bikou TEXT);
INSERT INTO sample VALUES
 (1, -2, 0, 'ブースターパック第1弾 発売日', '', '', 'http://utool-data.example/news/bt01.html', '', '', '', '', '', ''),
 (2, 5, 0, 'ブースターパック第2弾 発売日', '', '', 'http://utool-data.example/news/bt02.html', '', '', '', '', '', ''),
 (3, 12, 1, '全国大会 東京予選', '10:00', '', 'http://utool-data.example/event/national.html', '東京都', '256人', '', '', 'スタンダード', ''),
 (4, 1, 2, 'ショップ大会 スタンダード', '13:00', 'カードショップ青葉', 'http://utool-data.example/shop/aoba.html', '東京都', '16人', '03-1234-5678', '東京都千代田区一番町1-1', 'スタンダード', 'デッキ登録用紙をご用意ください。'),
 (5, 3, 2, 'ショップ大会 G', '18:00', 'カードショップ青葉', 'http://utool-data.example/shop/aoba.html', '東京都', '8人', '03-1234-5678', '東京都千代田区一番町1-1', 'G-レギュレーション', ''),
 (6, 2, 2, '平日ファイト', '19:00', 'ホビーショップ浪速', 'http://utool-data.example/shop/naniwa.html', '大阪府', '12人', '06-2345-6789', '大阪府大阪市北区梅田2-2', 'スタンダード', '参加費無料'),
 (7, 6, 2, '週末トーナメント', '11:00', 'ゲームセンター札幌', 'http://utool-data.example/shop/sapporo.html', '北海道', '32人', '011-345-6789', '北海道札幌市中央区大通3-3', 'スタンダード', ''),
 (8, 9, 2, 'チャンピオンシップ', '12:00', 'カードショップ博多', 'http://utool-data.example/shop/hakata.html', '福岡県', '24人', '092-456-7890', '福岡県福岡市博多区博多駅前4-4', 'G-レギュレーション', '先着順');
INSERT INTO tournament_table
 SELECT id, type, name,
  CAST(strftime('%Y', 'now', 'localtime', offset || ' days') AS INTEGER),
  CAST(strftime('%m', 'now', 'localtime', offset || ' days') AS INTEGER),
  CAST(strftime('%d', 'now', 'localtime', offset || ' days') AS INTEGER),
  substr('日月火水木金土', 1 + CAST(strftime('%w', 'now', 'localtime', offset || ' days') AS INTEGER), 1),
  time, shop, 1, 0, CASE WHEN type < 2 THEN 1 ELSE 0 END, 0, url, pref, capacity, tel, address,
  CASE WHEN address = '' THEN '' ELSE 'http://utool-data.example/map?q=' || address END, regulation, bikou
 FROM sample;
DROP TABLE sample;
