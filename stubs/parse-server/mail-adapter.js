// Mail adapter of the local backend stand-in for the app's hosted Parse backend: instead of sending,
// it writes each mail parse-server hands it (password reset) as a JSON file {to, subject, text, link}
// into $AUDIA_MAIL_DIR (default /tmp/audia-mail).
const fs = require('fs');
const path = require('path');

function sendMail({ to, subject, text }) {
  const dir = process.env.AUDIA_MAIL_DIR || '/tmp/audia-mail';
  fs.mkdirSync(dir, { recursive: true });
  const link = (String(text).match(/https?:\/\/\S+/) || [null])[0];
  const file = path.join(dir, Date.now() + '-' + process.hrtime.bigint() + '.json');
  fs.writeFileSync(file, JSON.stringify({ to, subject, text, link }, null, 2));
  return Promise.resolve();
}

module.exports = { sendMail };
