// Seeds the local backend through the REST API (master key, loopback). start.sh runs it on a
// fresh database. Every row is created in its own request, in the order below, so createdAt
// grows down the list (no /batch: rows of one batch share a createdAt).
//
// Seeded rows (class  objectId  key fields):
//  _User     usrTrader1  username trader / trader-password
//  _User     usrCustom1  username customer / customer-password
//  Picture   picture001..picture006  file = 8x8 PNG (colours red, green, blue, yellow, cyan, magenta)
//  Area      area000001 code 13101 千代田区 · area000002 code 13102 中央区 · area000003 code 13103 港区
//  Category  see CATEGORIES below (objectId, code, name, order); orders 11001-11005 are
//            casacomodo_event, _column, _newhouse, _reform, _voice; all others 1, 2, 3 ...
//  Office    ei2ZnjG0jY  trader→ZHzVFlDUkp, validation true
//  Office    office0002  trader→trader0002, validation true
//  Office    office0003  trader→trader0003, validation true
//  Trader    ZHzVFlDUkp  main trader, user→usrTrader1, headquarter→ei2ZnjG0jY, valid, pictures [picture001]
//  Trader    trader0002  second valid trader, headquarter→office0002, pictures [picture002]
//  Trader    trader0003  invalid trader (validation false), headquarter→office0003, pictures [picture003]
//  Article   article001 happiness · article002 aboutus_flow · article003 aboutus_design ·
//            article004 aboutus_highthermal · article005 aboutus_quakeproof (office ei2ZnjG0jY, valid)
//  Gallery   (office, deleted, validation, areas; all of ZHzVFlDUkp's have areas [area000001])
//            gallery001 column · gallery002 newhouse · gallery003 newhouse (newer than 002) ·
//            gallery004 newhouse deleted true · gallery005 newhouse validation false ·
//            gallery006 reform · gallery007 voice                       (all office ei2ZnjG0jY)
//            gallery008 newhouse, office0002 (trader0002), areas [area000002], valid
//            gallery009 newhouse, office0003 (invalid trader0003), areas [area000001], valid itself
//  Event     event00001, event00002 (newer) casacomodo_event, office ei2ZnjG0jY, valid, areas [area000001]
//  QuestionAnswer (trader ZHzVFlDUkp): qa00000001, qa00000002 qanda_casacomodo · qa00000003
//            qanda_recasacomodo · qa00000004 qanda_afterservice · pockehousing_qanda_building:
//            qa00000005 approved, qa00000006 validation false, qa00000007 deleted true
//  CompanyProfile companyp01 casacomodo_companyprofile, office→ei2ZnjG0jY, valid, pictures [picture006]
const zlib = require('zlib');

const SERVER = 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'casacomodo',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'casacomodo-master-key',
};

const CATEGORIES = [
  // objectId, code, name, order
  ['catEvent01', 'casacomodo_event', 'イベント', 11001],
  ['catColumn1', 'casacomodo_column', '暮らしのコラム', 11002],
  ['catNewhous', 'casacomodo_newhouse', '新築施工例', 11003],
  ['catReform1', 'casacomodo_reform', 'リフォーム施工例', 11004],
  ['catVoice01', 'casacomodo_voice', 'お客様の声', 11005],
  ['catAboutus', 'casacomodo_aboutus', '私たちについて', 1],
  ['catHappine', 'casacomodo_happiness', '幸せになる家', 2],
  ['catStamp01', 'casacomodo_stamp', 'スタンプ', 3],
  ['catClip001', 'casacomodo_clip', 'クリップ', 4],
  ['catAbFlow1', 'casacomodo_aboutus_flow', '家づくりの流れ', 5],
  ['catAbQuake', 'casacomodo_aboutus_quakeproof', '耐震性', 6],
  ['catAbTherm', 'casacomodo_aboutus_highthermal', '高断熱', 7],
  ['catAbDesig', 'casacomodo_aboutus_design', 'デザイン', 8],
  ['catQaCasa1', 'casacomodo_qanda_casacomodo', 'カーサコモドQ&A', 9],
  ['catQaReCas', 'casacomodo_qanda_recasacomodo', 'リカーサコモドQ&A', 10],
  ['catQaAfter', 'casacomodo_qanda_afterservice', 'アフターサービスQ&A', 11],
  ['catCompany', 'casacomodo_companyprofile', '会社概要', 12],
  ['catNaviHou', 'pockehousing_navi_house', '住宅ナビ', 13],
  ['catNaviLan', 'pockehousing_navi_land', '土地ナビ', 14],
  ['catAccess1', 'pockehousing_access', 'アクセス', 15],
  ['catEvTour1', 'pockehousing_event_tour', '見学会', 16],
  ['catEvCampu', 'pockehousing_event_campus', 'キャンパス', 17],
  ['catEvKuras', 'pockehousing_event_kurasuclass', '暮らす教室', 18],
  ['catEvHomeo', 'pockehousing_event_homeowner', 'オーナー様イベント', 19],
  ['catDesSite', 'pockehousing_design_site', '敷地の設計', 20],
  ['catDesWeat', 'pockehousing_design_weather', '気候の設計', 21],
  ['catDesLivi', 'pockehousing_design_living', '暮らしの設計', 22],
  ['catStaff01', 'pockehousing_staff', 'スタッフ紹介', 23],
  ['catQaBuild', 'pockehousing_qanda_building', '建築Q&A', 24],
  ['catQaFund1', 'pockehousing_qanda_fund', '資金Q&A', 25],
  ['catQaRealE', 'pockehousing_qanda_realestate', '不動産Q&A', 26],
  ['catQaShop1', 'pockehousing_qanda_shop', 'お店Q&A', 27],
  ['catQaReinn', 'pockehousing_qanda_reinnovation', 'リノベーションQ&A', 28],
  ['catQaEtc01', 'pockehousing_qanda_etc', 'その他Q&A', 29],
  ['catCoupon1', 'pockehousing_coupon', 'クーポン', 30],
  ['catCustomH', 'custom_house', '注文住宅', 31],
  ['catReformX', 'reform', 'リフォーム', 32],
];

const sleep = (ms) => new Promise((r) => setTimeout(r, ms));
const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const cat = (code) => ptr('Category', CATEGORIES.find((c) => c[1] === code)[0]);
const pic = (n) => ptr('Picture', `picture00${n}`);
const area = (n) => ptr('Area', `area00000${n}`);

async function request(method, path, body, contentType = 'application/json') {
  const res = await fetch(SERVER + path, {
    method,
    headers: { ...HEADERS, 'Content-Type': contentType },
    body: contentType === 'application/json' ? JSON.stringify(body) : body,
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  await sleep(3); // keep createdAt strictly increasing
  return json;
}
const create = (className, objectId, fields) =>
  request('POST', className === '_User' ? '/users' : `/classes/${className}`, { objectId, ...fields });

// A small valid PNG: width x height, one RGB colour.
function png(width, height, [r, g, b]) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(width, 0);
  ihdr.writeUInt32BE(height, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8 bit, truecolour
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(width).fill([r, g, b]).flat())]);
  const raw = Buffer.concat(Array(height).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

async function main() {
  await create('_User', 'usrTrader1', { username: 'trader', password: 'trader-password' });
  await create('_User', 'usrCustom1', { username: 'customer', password: 'customer-password' });

  const colours = [[220, 40, 40], [40, 180, 60], [40, 80, 220], [230, 200, 30], [30, 200, 210], [200, 40, 200]];
  for (const [i, colour] of colours.entries()) {
    const file = await request('POST', `/files/picture${i + 1}.png`, png(8, 8, colour), 'image/png');
    await create('Picture', `picture00${i + 1}`, { file: { __type: 'File', name: file.name } });
  }

  const areas = [[13101, '千代田区'], [13102, '中央区'], [13103, '港区']];
  for (const [i, [code, name]] of areas.entries()) await create('Area', `area00000${i + 1}`, { code, name });

  for (const [objectId, code, name, order] of CATEGORIES) await create('Category', objectId, { code, name, order });

  const traders = [
    ['ZHzVFlDUkp', 'ei2ZnjG0jY', 'カーサコモド', 'サンプル工務店の本社です。', true, 1, { user: ptr('_User', 'usrTrader1') }],
    ['trader0002', 'office0002', '二番工務店', '二番目の工務店です。', true, 2, {}],
    ['trader0003', 'office0003', '無効工務店', '承認されていない工務店です。', false, 3, {}],
  ];
  for (const [traderId, officeId, name, description, validation, n, extra] of traders) {
    await create('Office', officeId, { name: `${name} 本社`, trader: ptr('Trader', traderId), validation: true });
    await create('Trader', traderId, {
      name, description, pictures: [pic(n)], deleted: false, validation,
      headquarter: ptr('Office', officeId), ...extra,
    });
  }

  const office = ptr('Office', 'ei2ZnjG0jY');
  const post = (title, code, n, more = {}) => ({
    title, text: `${title}の本文です。`, categories: [cat(code)], pictures: [pic(n)],
    office, deleted: false, validation: true, ...more,
  });
  await create('Article', 'article001', post('幸せになる家', 'casacomodo_happiness', 1));
  await create('Article', 'article002', post('家づくりの流れ', 'casacomodo_aboutus_flow', 2));
  await create('Article', 'article003', post('デザイン', 'casacomodo_aboutus_design', 3));
  await create('Article', 'article004', post('高断熱', 'casacomodo_aboutus_highthermal', 4));
  await create('Article', 'article005', post('耐震性', 'casacomodo_aboutus_quakeproof', 5));

  const a1 = { areas: [area(1)] };
  await create('Gallery', 'gallery001', post('コラム 1', 'casacomodo_column', 1, a1));
  await create('Gallery', 'gallery002', post('新築 1', 'casacomodo_newhouse', 2, a1));
  await create('Gallery', 'gallery003', post('新築 2', 'casacomodo_newhouse', 3, a1));
  await create('Gallery', 'gallery004', post('新築 削除済み', 'casacomodo_newhouse', 4, { ...a1, deleted: true }));
  await create('Gallery', 'gallery005', post('新築 未承認', 'casacomodo_newhouse', 5, { ...a1, validation: false }));
  await create('Gallery', 'gallery006', post('リフォーム 1', 'casacomodo_reform', 6, a1));
  await create('Gallery', 'gallery007', post('お客様の声 1', 'casacomodo_voice', 1, a1));
  await create('Gallery', 'gallery008', post('二番工務店の新築', 'casacomodo_newhouse', 2,
    { areas: [area(2)], office: ptr('Office', 'office0002') }));
  await create('Gallery', 'gallery009', post('無効工務店の新築', 'casacomodo_newhouse', 3,
    { ...a1, office: ptr('Office', 'office0003') }));

  await create('Event', 'event00001', post('完成見学会 1', 'casacomodo_event', 4, a1));
  await create('Event', 'event00002', post('完成見学会 2', 'casacomodo_event', 5, a1));

  const qas = [
    ['qa00000001', 'casacomodo_qanda_casacomodo', '工期はどのくらいですか？', '約四か月です。', {}],
    ['qa00000002', 'casacomodo_qanda_casacomodo', '土地探しから相談できますか？', 'はい、できます。', {}],
    ['qa00000003', 'casacomodo_qanda_recasacomodo', 'リフォームだけでも頼めますか？', 'はい、承ります。', {}],
    ['qa00000004', 'casacomodo_qanda_afterservice', '点検はありますか？', '引き渡し後に定期点検があります。', {}],
    ['qa00000005', 'pockehousing_qanda_building', '見積もりは無料ですか？', '無料です。', {}],
    ['qa00000006', 'pockehousing_qanda_building', '未承認の質問', '未承認の回答', { validation: false }],
    ['qa00000007', 'pockehousing_qanda_building', '削除済みの質問', '削除済みの回答', { deleted: true }],
  ];
  for (const [objectId, code, question, answer, more] of qas) {
    await create('QuestionAnswer', objectId, {
      trader: ptr('Trader', 'ZHzVFlDUkp'), category: cat(code), question, answer,
      deleted: false, validation: true, ...more,
    });
  }

  await create('CompanyProfile', 'companyp01', {
    title: '会社概要', text: 'サンプル工務店の会社概要です。', categories: [cat('casacomodo_companyprofile')],
    pictures: [pic(6)], office, deleted: false, validation: true,
  });
  console.log('seed: done');
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
