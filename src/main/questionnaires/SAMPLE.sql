-- The sample questionnaire: sqlite3 SAMPLE.sqlite < SAMPLE.sql
-- Format: see the README (questionnaire file format).
BEGIN;

CREATE TABLE info(title TEXT NOT NULL, code TEXT NOT NULL, version INTEGER NOT NULL,
  state INTEGER NOT NULL DEFAULT 0, startDate TEXT NOT NULL DEFAULT '1970-01-01',
  endDate TEXT NOT NULL DEFAULT '2999-12-31', modificationDate TEXT NOT NULL DEFAULT '1970-01-01',
  noneText TEXT NOT NULL DEFAULT '', noneOfTheseText TEXT NOT NULL DEFAULT '',
  openText TEXT NOT NULL DEFAULT '');
CREATE TABLE forms(seq INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE, parent TEXT,
  formType INTEGER NOT NULL DEFAULT 2, caption TEXT NOT NULL DEFAULT '',
  forward INTEGER NOT NULL DEFAULT 0, columns INTEGER NOT NULL DEFAULT 1,
  questionType INTEGER NOT NULL DEFAULT 0, empty INTEGER NOT NULL DEFAULT 0,
  isSingleItem INTEGER NOT NULL DEFAULT 0, databaseQuery TEXT NOT NULL DEFAULT '',
  status TEXT NOT NULL DEFAULT '');
CREATE TABLE labels(form TEXT NOT NULL, seq INTEGER NOT NULL, number TEXT NOT NULL,
  caption TEXT NOT NULL DEFAULT '', isTitle INTEGER NOT NULL DEFAULT 0);
CREATE TABLE options(form TEXT NOT NULL, seq INTEGER NOT NULL, number TEXT NOT NULL,
  caption TEXT NOT NULL DEFAULT '', route TEXT NOT NULL DEFAULT '',
  exclusive INTEGER NOT NULL DEFAULT 0, text INTEGER NOT NULL DEFAULT 0,
  open INTEGER NOT NULL DEFAULT 0, isNumber INTEGER NOT NULL DEFAULT 0,
  decimals INTEGER NOT NULL DEFAULT 0, isPassword INTEGER NOT NULL DEFAULT 0,
  isEmail INTEGER NOT NULL DEFAULT 0, empty INTEGER NOT NULL DEFAULT 0,
  isTitle INTEGER NOT NULL DEFAULT 0);
CREATE TABLE others(form TEXT NOT NULL, option TEXT, key TEXT NOT NULL,
  value TEXT NOT NULL DEFAULT '');
CREATE TABLE media(form TEXT NOT NULL, option TEXT, fileName TEXT NOT NULL,
  type INTEGER NOT NULL DEFAULT 1, position INTEGER NOT NULL DEFAULT 0,
  width INTEGER NOT NULL DEFAULT 0, height INTEGER NOT NULL DEFAULT 0,
  autoStart INTEGER NOT NULL DEFAULT 0);
CREATE TABLE files(name TEXT PRIMARY KEY, data BLOB NOT NULL);

INSERT INTO info(title, code, version, state, startDate, endDate, modificationDate,
  noneText, noneOfTheseText, openText)
VALUES('Travel habits (sample)', 'SAMPLE', 1, 2, '2024-01-01', '2099-12-31', '2024-01-01',
  'No answer', 'None of these', 'Other, namely');

-- Pages in seq order; rows with a parent are the items of that group page.
INSERT INTO forms(seq, name, parent, formType, questionType, forward, columns, empty,
  isSingleItem, caption, databaseQuery, status) VALUES
 (1, 'INTRO', NULL, 2, 0, 0, 1, 0, 0,
  '<b>Welcome</b><br/>This short survey is about how you travel. It goes on by itself in a few seconds.', '', ''),
 (2, 'SCREEN', NULL, 2, 1, 1, 1, 0, 0, 'How old are you?', '', ''),
 (3, 'CAR', NULL, 2, 1, 1, 1, 0, 0, 'Do you have a car?', '', ''),
 (4, 'CARUSE', NULL, 2, 2, 0, 1, 0, 0, 'What do you use your car for? (2 or 3 answers)', '', ''),
 (5, 'SHOPS', NULL, 2, 2, 0, 1, 0, 0, 'Which shops do you reach by bus or train?', '', ''),
 (6, 'REGION', NULL, 2, 1, 0, 1, 0, 0, 'In which part of the country do you live?', '', ''),
 (7, 'GRID3', NULL, 2, 3, 0, 1, 0, 0, 'How often do you use each of these?', '', ''),
 (8, 'GRID4', NULL, 2, 4, 0, 1, 0, 0, 'How do you travel at these times? (at most 2 each)', '', ''),
 (9, 'TRIPS', NULL, 2, 5, 0, 1, 0, 0, 'How many trips do you make in a normal week? (1 to 50 in all)', '', ''),
 (10, 'COMMENT', NULL, 2, 6, 0, 1, 0, 0, 'What would make your travel better?', '', ''),
 (11, 'CONTACT', NULL, 2, 7, 0, 1, 0, 0, 'Your name and e-mail address, for the prize draw', '', ''),
 (12, 'CITY', NULL, 2, 8, 0, 1, 0, 0, 'In which city do you live? Type its first letters.',
  'SELECT code, name FROM cities WHERE name LIKE ? || ''%'' ORDER BY name', ''),
 (13, 'LANG', NULL, 2, 9, 0, 1, 0, 0, 'In which language would you like our news?', '', ''),
 (14, 'WHEN', NULL, 2, 10, 0, 1, 0, 1, 'When did you last travel by train?', '', ''),
 (15, 'RATE', NULL, 2, 13, 0, 1, 0, 0, 'How do you rate public transport?', '', ''),
 (16, 'SATISFIED', NULL, 2, 14, 0, 1, 0, 0, 'How satisfied are you with it?', '', ''),
 (17, 'PERSON', NULL, 6, 0, 0, 2, 0, 0, '<b>About you</b>', '', ''),
 (18, 'PERSON_SEX', 'PERSON', 2, 1, 0, 1, 0, 0, 'Gender', '', ''),
 (19, 'PERSON_AGE', 'PERSON', 2, 5, 0, 1, 0, 1, 'Age in years', '', ''),
 (20, 'END_COMPLETE', NULL, 99, 0, 0, 1, 0, 0, 'Thank you!', '', 'complete'),
 (21, 'END_FULL', NULL, 99, 0, 0, 1, 0, 0, 'Quota full', '', 'full'),
 (22, 'END_NONTARGET', NULL, 99, 0, 0, 1, 0, 0, 'Off target', '', 'nonTarget');

INSERT INTO options(form, seq, number, caption, route, exclusive, isEmail) VALUES
 ('SCREEN', 1, '1', 'Under 18', 'END_NONTARGET', 0, 0),
 ('SCREEN', 2, '2', '18 to 64', '', 0, 0),
 ('SCREEN', 3, '3', '65 or older', 'END_FULL', 0, 0),
 ('CAR', 1, '1', 'Yes', '', 0, 0),
 ('CAR', 2, '2', 'No', 'SHOPS', 0, 0),
 ('CARUSE', 1, '1', 'Work', '', 0, 0),
 ('CARUSE', 2, '2', 'Shopping', '', 0, 0),
 ('CARUSE', 3, '3', 'Holidays', '', 0, 0),
 ('CARUSE', 4, '4', 'Visiting family', '', 0, 0),
 ('CARUSE', 5, '5', 'I hardly use it', '', 1, 0),
 ('SHOPS', 1, '1', 'Supermarket', '', 0, 0),
 ('SHOPS', 2, '2', 'Market', '', 0, 0),
 ('SHOPS', 3, '3', 'Shopping mall', '', 0, 0),
 ('REGION', 1, '1', 'North', '', 0, 0),
 ('REGION', 2, '2', 'East', '', 0, 0),
 ('REGION', 3, '3', 'South', '', 0, 0),
 ('REGION', 4, '4', 'West', '', 0, 0),
 ('GRID3', 1, '1', 'Daily', '', 0, 0),
 ('GRID3', 2, '2', 'Weekly', '', 0, 0),
 ('GRID3', 3, '3', 'Rarely', '', 0, 0),
 ('GRID3', 4, '4', 'Never', '', 0, 0),
 ('GRID4', 1, '1', 'Bus', '', 0, 0),
 ('GRID4', 2, '2', 'Train', '', 0, 0),
 ('GRID4', 3, '3', 'Bike', '', 0, 0),
 ('TRIPS', 1, '1', 'By bus|trips', '', 0, 0),
 ('TRIPS', 2, '2', 'By train|trips', '', 0, 0),
 ('TRIPS', 3, '3', 'By car|trips', '', 0, 0),
 ('CONTACT', 1, '1', 'Name', '', 0, 0),
 ('CONTACT', 2, '2', 'E-mail', '', 0, 1),
 ('LANG', 1, '1', 'English', '', 0, 0),
 ('LANG', 2, '2', 'Deutsch', '', 0, 0),
 ('LANG', 3, '3', 'Français', '', 0, 0),
 ('LANG', 4, '4', 'Nederlands', '', 0, 0),
 ('RATE', 1, '1', 'Comfort|poor|excellent', '', 0, 0),
 ('RATE', 2, '2', 'Price|cheap|expensive', '', 0, 0),
 ('SATISFIED', 1, '1', 'Punctuality|not at all|very', '', 0, 0),
 ('SATISFIED', 2, '2', 'Cleanliness|not at all|very', '', 0, 0),
 ('PERSON_SEX', 1, '1', 'Female', '', 0, 0),
 ('PERSON_SEX', 2, '2', 'Male', '', 0, 0),
 ('PERSON_SEX', 3, '3', 'Other', '', 0, 0);

-- Rows of the popup grids.
INSERT INTO labels(form, seq, number, caption, isTitle) VALUES
 ('GRID3', 1, '1', 'Bus', 0),
 ('GRID3', 2, '2', 'Train', 0),
 ('GRID3', 3, '3', 'Tram', 0),
 ('GRID4', 1, '0', '<b>Working days</b>', 1),
 ('GRID4', 2, '1', 'Morning', 0),
 ('GRID4', 3, '2', 'Evening', 0);

-- Settings: option NULL = the page's (Form.others and Question.others).
INSERT INTO others(form, option, key, value) VALUES
 ('INTRO', NULL, 'TimeOut', '5'),
 ('CARUSE', NULL, 'MinAnswers', '2'),
 ('CARUSE', NULL, 'MaxAnswers', '3'),
 ('SHOPS', NULL, 'Text', '1'),
 ('SHOPS', NULL, 'TextCaption', 'Another shop:'),
 ('SHOPS', NULL, 'Open', '1'),
 ('SHOPS', NULL, 'OpenCaption', 'Anything else about it?'),
 ('SHOPS', NULL, 'None', '1'),
 ('SHOPS', NULL, 'NoneCaption', 'Don''t know'),
 ('SHOPS', NULL, 'NoneOfThese', '1'),
 ('REGION', NULL, 'GroupItems', '1'),
 ('REGION', NULL, 'None', '1'),
 ('REGION', NULL, 'NoneCaption', 'Rather not say'),
 ('GRID4', NULL, 'MaxAnswers', '2'),
 ('GRID4', NULL, 'None', '1'),
 ('GRID4', NULL, 'NoneCaption', 'Not at all'),
 ('TRIPS', NULL, 'MinTotal', '1'),
 ('TRIPS', NULL, 'MaxTotal', '50'),
 ('TRIPS', NULL, 'Remain', '1'),
 ('TRIPS', NULL, 'Total', '1'),
 ('COMMENT', NULL, 'MaxLength', '500'),
 ('CONTACT', '1', 'MaxLength', '60'),
 ('CITY', NULL, 'None', '1'),
 ('CITY', NULL, 'NoneCaption', 'Not in the list'),
 ('WHEN', NULL, 'DateType', '1'),
 ('WHEN', NULL, 'TimeType', '1'),
 ('WHEN', NULL, 'AMPM', '1'),
 ('WHEN', NULL, 'TimeInterval', '15'),
 ('WHEN', NULL, 'None', '1'),
 ('WHEN', NULL, 'NoneCaption', 'Can''t remember'),
 ('RATE', NULL, 'Amount', '10'),
 ('SATISFIED', NULL, 'Amount', '5'),
 ('SATISFIED', NULL, 'Interval', '1'),
 ('SATISFIED', NULL, 'None', '1'),
 ('SATISFIED', NULL, 'NoneCaption', 'No opinion'),
 ('PERSON_AGE', NULL, 'MinValue', '18'),
 ('PERSON_AGE', NULL, 'MaxValue', '120');

-- Images shown on pages; their files are extracted to dir/SAMPLE/ by installQuestionnaire.
INSERT INTO media(form, option, fileName, type, position) VALUES ('INTRO', NULL, 'logo.png', 1, 1);
INSERT INTO files(name, data) VALUES ('logo.png', X'89504E470D0A1A0A0000000D4948445200000010000000100802000000909168360000003A4944415478DA63F84F226040E3CBE59D4043F83460AAC6D4C34050359A1E06625423EB612052355CCF88D54072B0921371E4240D72121F3100009EF2FA1485F3C7710000000049454E44AE426082');

COMMIT;
