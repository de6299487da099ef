// Stand-in email adapter for the local Parse Server: no mail is sent. Each mail is recorded
// as one JSON line (to, kind, subject, link, appName, time) appended to .services/mail.log.
const fs = require('fs');
const path = require('path');

const logFile = process.env.MAIL_LOG || path.join(__dirname, '..', '..', '.services', 'mail.log');

function record(entry) {
  fs.mkdirSync(path.dirname(logFile), { recursive: true });
  fs.appendFileSync(logFile, JSON.stringify({ ...entry, time: new Date().toISOString() }) + '\n');
  return Promise.resolve();
}

function userEmail(user) {
  return user.get ? user.get('email') || user.get('username') : user.email || user.username;
}

module.exports = {
  sendMail: ({ to, subject, text }) => record({ to, kind: 'mail', subject, text }),
  sendPasswordResetEmail: ({ link, appName, user }) =>
    record({ to: userEmail(user), kind: 'passwordReset', subject: `Password reset for ${appName}`, link, appName }),
  sendVerificationEmail: ({ link, appName, user }) =>
    record({ to: userEmail(user), kind: 'verification', subject: `Verify your email for ${appName}`, link, appName }),
};
