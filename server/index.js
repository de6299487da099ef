// Local Parse Server for the app's tests (PostgreSQL storage, files on disk, mails recorded to a log).
const path = require('path');
const fs = require('fs');

const env = process.env;
const port = Number(env.PARSE_PORT || 1337);
const serverURL = env.PARSE_SERVER_URL || `http://127.0.0.1:${port}/parse`;
const servicesDir = env.SERVICES_DIR || path.join(__dirname, '..', '.services');

// Parse Server's logs ("logs/", set up when it is required) and the files adapter ("files/") go
// under the working directory: make it .services first.
fs.mkdirSync(servicesDir, { recursive: true });
process.chdir(servicesDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const mailAdapter = require('../stubs/mail-adapter');

const server = new ParseServer({
  appId: env.PARSE_APP_ID || 'novenas-app',
  masterKey: env.PARSE_MASTER_KEY || 'novenas-master',
  databaseURI: env.DATABASE_URI || 'postgres://novenas:novenas@127.0.0.1:5432/novenas',
  serverURL,
  publicServerURL: serverURL,
  appName: env.PARSE_APP_NAME || 'Novenas',
  // With direct access on, an anonymous user's sign-up (PUT that unlinks authData.anonymous) fails.
  directAccess: false,
  enableAnonymousUsers: true,
  allowClientClassCreation: true,
  emailAdapter: mailAdapter,
  // An unknown email is an error, not a silent success, so the app can say it was not found.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  filesAdapter: new FSFilesAdapter(),
});

server.start().then(() => {
  const app = express();
  // Parse Server 8 reports an unknown reset email as 101 (object not found); the app, like
  // Parse's clients, expects 205 (email not found) for it.
  app.use('/parse/requestPasswordReset', (req, res, next) => {
    const json = res.json.bind(res);
    res.json = (body) => json(body && body.code === 101 ? { ...body, code: 205 } : body);
    next();
  });
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`Parse Server on ${serverURL}`));
}).catch((err) => {
  console.error(err);
  process.exit(1);
});
