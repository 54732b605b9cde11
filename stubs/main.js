// Cloud Code for the local backend (backend/index.js loads this file).
// A stand-in for the builder's own `sendMail` Cloud function, which cannot be had here:
// instead of sending a mail it records one as a `Mail` object {to, title, body}, readable
// with the master key only (empty ACL), so a run can read it back. Returns the Mail's objectId.
Parse.Cloud.define('sendMail', async (request) => {
  const { to, title, body } = request.params;
  if (!to) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'sendMail: "to" is required');
  }
  const mail = new Parse.Object('Mail');
  mail.set({ to, title, body });
  mail.setACL(new Parse.ACL());
  await mail.save(null, { useMasterKey: true });
  return mail.id;
});
