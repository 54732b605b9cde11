// Local Parse backend for the casacomodo app: parse-server (express) on PostgreSQL.
// Started by start.sh; listens on 127.0.0.1:1337, API mounted at /parse.
const path = require('path');

process.chdir(__dirname); // the files adapter writes ./files under backend/
process.env.PARSE_SERVER_LOGS_FOLDER ||= 'null'; // no ./logs: stdout only (start.sh: server.log)
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const env = process.env;

ParseServer.startApp({
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
  appId: env.PARSE_APP_ID || 'casacomodo',
  clientKey: env.PARSE_CLIENT_KEY || 'casacomodo-client-key',
  masterKey: env.PARSE_MASTER_KEY || 'casacomodo-master-key',
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  databaseURI: env.DATABASE_URI || 'postgres://postgres@127.0.0.1:55432/casacomodo',
  cloud: path.join(__dirname, '..', 'stubs', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowCustomObjectId: true,
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  enableAnonymousUsers: true,
}).catch((e) => {
  console.error(e);
  process.exit(1);
});
