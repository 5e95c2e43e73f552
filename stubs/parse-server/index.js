// Local stand-in for the app's hosted Parse backend: a real Parse Server (npm parse-server) on
// PostgreSQL/PostGIS, listening on localhost:1337 only, API at /parse, and the images/ folder served
// at /images/ (the app builds http://localhost:1337/images/<Icona|Locandina>). Started by start.sh.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname); // the files adapter stores uploads under ./files
const port = 1337;

const server = new ParseServer({
  appId: 'audia',
  clientKey: 'audia-client-key',
  masterKey: 'audia-master-key',
  appName: 'Audia',
  databaseURI: process.env.AUDIA_DATABASE_URI || 'postgres://audia:audia@localhost:5432/audia',
  serverURL: 'http://localhost:' + port + '/parse',
  publicServerURL: 'http://localhost:' + port + '/parse',
  filesAdapter: new FSFilesAdapter(),
  preserveFileName: true,
  allowCustomObjectId: true,
  enforcePrivateUsers: false, // merchants read the first/last name of their coupons' users
  emailAdapter: require('./mail-adapter'),
});

server.start().then(function () {
  const app = express();
  app.use('/images', express.static(path.join(__dirname, 'images')));
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', function () {
    console.log('Parse Server listening on http://localhost:' + port + '/parse');
  });
}, function (err) {
  console.error(err);
  process.exit(1);
});
