'use strict';
// Sends {id, action, payload} messages to the native bridge and shows what comes back.
let next = 1;
const log = text => {
  const line = document.createElement('div');
  line.textContent = text;
  document.getElementById('log').prepend(line);
};
const send = (action, payload) => {
  const message = {id: 'm' + next++, action, payload};
  log('→ ' + JSON.stringify(message));
  bafangmianGateway.postMessage(JSON.stringify(message));
};

window.addEventListener('bafangmian-native', event => {
  log('← ' + JSON.stringify(event.detail));
  const theme = event.detail.value && event.detail.value.theme;
  if (theme) document.documentElement.dataset.theme = theme;
});
window.addEventListener('bafangmian-update-progress', event => log('更新下载 ' + event.detail + '%'));
// bafangmian-back is not prevented, so back leaves the app.

document.getElementById('send').addEventListener('submit', event => {
  event.preventDefault();
  try {
    send(document.getElementById('action').value.trim(), JSON.parse(document.getElementById('payload').value || '{}'));
  } catch (error) {
    log('payload 不是有效的 JSON');
  }
});

document.getElementById('file').addEventListener('change', event => {
  const file = event.target.files[0];
  if (!file) return;
  const reader = new FileReader();
  reader.onload = () => send('libraryUploadAsset', {
    title: file.name, mime: file.type || 'application/octet-stream',
    content_base64: reader.result.slice(reader.result.indexOf(',') + 1)});
  reader.readAsDataURL(file);
});

const walletReturn = () => {
  const match = /^#wechat-order=(.+)$/.exec(location.hash);
  if (!match) return;
  const order = decodeURIComponent(match[1]);
  // The hash is dropped, so the same order returning again still fires hashchange.
  history.replaceState(null, '', location.pathname);
  document.getElementById('wallet').textContent = '微信支付返回：' + order;
  send('purchaseStatus', {order_id: order});
};
window.addEventListener('hashchange', walletReturn);

send('uiReady', {});
walletReturn();
requestAnimationFrame(() => requestAnimationFrame(() => send('launchPainted', {})));
