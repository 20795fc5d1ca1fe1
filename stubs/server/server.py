#!/usr/bin/env python3
"""Stand-in for the app store's server, for runs and tests on this machine.

Serves the endpoints the app calls (/api.php?act=..., /wen/...) and the files under files/,
from data.json and what clients send while it runs (kept in memory; uploads go to a temporary
folder). Sign-in is a plain stand-in: accounts from data.json or user_reg, and a user's VIP is
always expired; the speed-up status always answers not paid.

    python3 stubs/server/server.py [port]        (default 8765)
"""
import functools
import hashlib
import json
import os
import random
import shutil
import subprocess
import sys
import tempfile
import threading
import time
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, 'files')
UPLOADS = tempfile.mkdtemp(prefix='store-uploads-')
LOCK = threading.Lock()


@functools.lru_cache(maxsize=None)
def file_md5(path):
    # Served files never change while the server runs (uploads are named by their MD5).
    with open(path, 'rb') as f:
        return hashlib.md5(f.read()).hexdigest()


def human_size(n):
    return '%.1fKB' % (n / 1024.0) if n < 1024 * 1024 else '%.1fMB' % (n / 1048576.0)


class Store:
    def __init__(self, path):
        data = json.load(open(path, encoding='utf-8'))
        self.data = data
        self.started = int(time.time())
        self.apps = {}
        for app in data['apps']:
            app = dict(app)
            path = os.path.join(FILES, app['file'])
            app['path'] = path
            self.apps[app['id']] = app
        self.users = {u['name']: dict(u, vip=self.started - 86400) for u in data['users']}
        self.tokens = {}
        self.shares = {code: [app_id] for code, app_id in data['shares'].items()}
        self.owners = {}
        self.combos = {}
        self.feedback = []
        self.errors = []
        self.sessions = {}
        self.tasks = {}

    def new_code(self, taken, length=4):
        while True:
            code = ''.join(random.choice('ABCDEFGHJKLMNPQRSTUVWXYZ23456789') for _ in range(length))
            if code not in taken:
                return code

    def user(self, token):
        name = self.tokens.get(token or '')
        return self.users.get(name) if name else None


STORE = None


def ok(msg, code=200):
    return {'code': code, 'msg': msg}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('[store] ' + (fmt % args) + '\n')

    # ---- plumbing ----
    def base(self):
        return 'http://' + (self.headers.get('Host') or '127.0.0.1')

    def url(self, name):
        return self.base() + '/files/' + name

    def params(self):
        query = {k: v[-1] for k, v in parse_qs(urlparse(self.path).query).items()}
        self.upload = None
        if self.command != 'POST':
            return query
        length = int(self.headers.get('Content-Length') or 0)
        ctype = self.headers.get('Content-Type') or ''
        body = self.rfile.read(length)
        if ctype.startswith('multipart/form-data'):
            form = BytesParser(policy=policy.HTTP).parsebytes(
                b'Content-Type: ' + ctype.encode('latin-1') + b'\r\n\r\n' + body)
            for part in form.iter_parts():
                payload = part.get_payload(decode=True) or b''
                if part.get_filename():
                    self.upload = (part.get_filename(), payload)
                else:
                    query[part.get_param('name', header='content-disposition')] = payload.decode('utf-8')
        elif ctype.startswith('application/json'):
            query['json'] = json.loads(body.decode('utf-8') or '{}')
        else:
            query.update({k: v[-1] for k, v in parse_qs(body.decode('utf-8')).items()})
        return query

    def send_response(self, code, message=None):
        # Like the edge in front of the real server, name the data centre that answered (data.json's colo).
        super().send_response(code, message)
        self.send_header('cf-ray', '%016x-%s' % (random.getrandbits(64), STORE.data['colo']))

    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_POST(self):
        self.do_GET()

    def do_GET(self):
        path = urlparse(self.path).path
        try:
            if path.startswith('/files/'):
                return self.serve_file(path[len('/files/'):])
            p = self.params()
            with LOCK:
                if path == '/api.php':
                    act = p.get('act', '')
                    handler = getattr(self, 'act_' + act, None)
                    result = handler(p) if handler else ok('未知接口: ' + act, 404)
                elif path == '/wen/remote_push_api.php':
                    result = self.remote_push(p)
                elif path == '/wen/api_contact_service.php':
                    c = dict(STORE.data['contact'])
                    c['qr_code'] = self.url(c['qr_code']) if c.get('qr_code') else ''
                    result = {'code': 200, 'msg': 'ok', 'data': c}
                elif path in ('/wen/get_app_middle_ads.php', '/wen/get_app_bottom_ads.php'):
                    key = 'middle_ads' if 'middle' in path else 'bottom_ads'
                    result = {'success': True, 'data': [{'content': c} for c in STORE.data[key]]}
                elif path == '/':
                    result = ok('store stand-in')
                else:
                    return self.send_json(ok('not found', 404), 404)
            self.send_json(result)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def serve_file(self, name):
        path = os.path.join(FILES, name) if '/' not in name else None
        if name.startswith('u/'):
            path = os.path.join(UPLOADS, os.path.basename(name))
        if not path or not os.path.isfile(path):
            return self.send_json(ok('not found', 404), 404)
        size = os.path.getsize(path)
        start, end, status = 0, size - 1, 200
        rng = self.headers.get('Range')
        if rng and rng.startswith('bytes='):
            a, _, b = rng[6:].partition('-')
            start = int(a) if a else max(0, size - int(b))
            end = min(int(b), size - 1) if a and b else size - 1
            if start >= size:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % size)
                self.send_header('Content-Length', '0')
                self.end_headers()
                return
            status = 206
        self.send_response(status)
        self.send_header('Content-Type', 'application/vnd.android.package-archive'
                         if path.endswith('.apk') else 'image/png')
        self.send_header('Accept-Ranges', 'bytes')
        self.send_header('ETag', '"%s"' % file_md5(path))
        self.send_header('Content-Length', str(end - start + 1))
        if status == 206:
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
        self.end_headers()
        if self.command != 'HEAD':
            with open(path, 'rb') as f:
                f.seek(start)
                self.wfile.write(f.read(end - start + 1))

    # ---- records ----
    def app_json(self, app):
        download = self.url(app['file']) if 'upload' not in app else self.url('u/' + app['file'])
        return {'id': app['id'], 'name': app['name'], 'icon': self.url(app['icon']) if app.get('icon') else '',
                'download': download, 'md5': file_md5(app['path']), 'only': app['only'],
                'version': app['version'], 'size': human_size(os.path.getsize(app['path'])),
                'xing': app.get('xing', 0), 'biaoqian': app.get('biaoqian', ''),
                'android': app.get('android', ''), 'details': app.get('details', ''),
                'pics': [self.url(p) for p in app.get('pics', [])]}

    def share_json(self, app, code):
        j = self.app_json(app)
        return {'app_name': j['name'], 'app_version': j['version'], 'icon_url': j['icon'],
                'app_size': j['size'], 'expired_time': int(time.time()) + 7 * 86400, 'password': code,
                'download_url': j['download'], 'package_name': j['only']}

    def share(self, user, app, zuhema):
        if zuhema:
            combo = STORE.combos.get(zuhema)
            if not combo or combo['owner'] != user['name']:
                return ok('组合码不存在', 201)
            if app['id'] not in combo['apps']:
                combo['apps'].append(app['id'])
            return ok(self.share_json(app, zuhema))
        code = STORE.new_code(set(STORE.shares) | set(STORE.combos))
        STORE.shares[code] = [app['id']]
        STORE.owners[code] = user['name']
        return ok(self.share_json(app, code))

    # ---- /api.php actions ----
    def act_ini(self, p):
        return ok(STORE.data['ini'])

    def act_user_reg(self, p):
        name = p.get('account') or p.get('user') or p.get('name') or ''
        if not name or not p.get('password'):
            return ok('账号和密码不能为空', 201)
        if name in STORE.users:
            return ok('账号已存在', 115)
        STORE.users[name] = {'id': len(STORE.users) + 1, 'name': name, 'password': p['password'],
                             'vip': int(time.time()) - 86400}
        return ok('注册成功')

    def act_user_logon(self, p):
        name = p.get('account') or p.get('user') or p.get('name') or ''
        user = STORE.users.get(name)
        if not user or user['password'] != p.get('password'):
            return ok('账号或密码错误', 201)
        token = hashlib.sha1(('%s%f%f' % (name, time.time(), random.random())).encode()).hexdigest()
        STORE.tokens[token] = name
        return ok({'token': token, 'info': {'id': user['id'], 'name': name, 'vip': user['vip']}})

    def act_user_my(self, p):
        user = STORE.user(p.get('token'))
        return ok({'id': user['id'], 'name': user['name'], 'vip': user['vip']}) if user else ok('请先登录', 201)

    def act_application_search(self, p):
        try:
            kw = bytes.fromhex(p.get('kw_hex', '')).decode('utf-8').lower()
        except ValueError:
            return ok('关键词无效', 201)
        limit = int(p.get('limit') or 60)
        found = [self.app_json(a) for a in STORE.apps.values()
                 if kw and (kw in a['name'].lower() or kw in a.get('py', ''))]
        return ok(found[:limit])

    def act_application_view(self, p):
        app = STORE.apps.get(int(p.get('id') or 0))
        return ok(self.app_json(app)) if app else ok('应用不存在', 201)

    def act_application_accept(self, p):
        code = (p.get('zuhema') or p.get('password') or '').upper()
        ids = STORE.shares.get(code)
        if ids is None and code in STORE.combos:
            ids = STORE.combos[code]['apps']
            if p.get('is_download') == 'true':
                STORE.combos[code]['downloads'] += 1
        apps = [self.app_json(STORE.apps[i]) for i in (ids or []) if i in STORE.apps]
        return ok(apps) if apps else ok('分享码或组合码无效或已过期', 201)

    def act_application_share_blacklist(self, p):
        return ok('该应用禁止分享', 201) if p.get('name') in STORE.data['blacklist'] else ok('ok')

    def act_application_check_md5(self, p):
        for app in STORE.apps.values():
            if file_md5(app['path']) == p.get('md5'):
                return ok(self.share_json(app, ''))
        return ok('未收录，需要上传', 201)

    def act_application_share(self, p):
        user = STORE.user(p.get('token'))
        if not user:
            return ok('请先登录', 201)
        for app in STORE.apps.values():
            if file_md5(app['path']) == p.get('md5'):
                return self.share(user, app, p.get('zuhema'))
        return ok('应用不存在', 201)

    def act_application_upload(self, p):
        user = STORE.user(p.get('token'))
        if not user:
            return ok('请先登录', 201)
        if not self.upload:
            return ok('没有文件', 201)
        data = self.upload[1]
        md5 = hashlib.md5(data).hexdigest()
        name = md5 + '.apk'
        path = os.path.join(UPLOADS, name)
        with open(path, 'wb') as f:
            f.write(data)
        label, package, version = os.path.splitext(self.upload[0])[0], '', ''
        if shutil.which('aapt'):
            out = subprocess.run(['aapt', 'dump', 'badging', path], capture_output=True, text=True).stdout
            for line in out.splitlines():
                if line.startswith('package:'):
                    fields = dict(f.split('=', 1) for f in line[8:].split() if '=' in f)
                    package = fields.get('name', '').strip("'")
                    version = fields.get('versionName', '').strip("'")
                elif line.startswith('application-label:'):
                    label = line.split(':', 1)[1].strip().strip("'") or label
        app = {'id': max(STORE.apps) + 1, 'name': label or package, 'py': '', 'file': name, 'path': path,
               'upload': True, 'icon': '', 'pics': [], 'only': package, 'version': version}
        STORE.apps[app['id']] = app
        return self.share(user, app, p.get('zuhema'))

    def act_application_share_list(self, p):
        user = STORE.user(p.get('token'))
        if not user:
            return ok('请先登录', 201)
        items = []
        for code, owner in STORE.owners.items():
            if owner == user['name']:
                j = self.app_json(STORE.apps[STORE.shares[code][0]])
                items.append({'id': j['id'], 'name': j['name'], 'size': j['size'], 'version': j['version'],
                              'password': code})
        return ok(items)

    def act_application_combination_list(self, p):
        user = STORE.user(p.get('token'))
        if not user:
            return ok('请先登录', 201)
        items = []
        for code, c in STORE.combos.items():
            if c['owner'] == user['name']:
                apps = [dict(self.app_json(STORE.apps[i]), zuhema=code) for i in c['apps'] if i in STORE.apps]
                items.append({'id': c['id'], 'code': code, 'name': code, 'app_count': len(apps),
                              'today_download': c['downloads'], 'total_download': c['downloads'],
                              'creator_id': user['id'], 'creator_name': user['name'], 'status': 1,
                              'expired_at': c['created'] + 30 * 86400, 'created_at': c['created'],
                              'related_apps': apps})
        return ok(items)

    def act_application_generate_combination(self, p):
        user = STORE.user(p.get('token'))
        if not user:
            return ok('请先登录', 201)
        mine = [c for c in STORE.combos.values() if c['owner'] == user['name']]
        if len(mine) >= 10:
            return ok('组合码最多10个', 201)
        code = STORE.new_code(set(STORE.shares) | set(STORE.combos))
        now = int(time.time())
        STORE.combos[code] = {'id': len(STORE.combos) + 1, 'owner': user['name'], 'apps': [],
                              'created': now, 'downloads': 0}
        return ok({'code': code, 'name': code, 'count': 0, 'time': now, 'expired_at': now + 30 * 86400,
                   'expire_days': 30, 'msg': '生成成功'})

    def own_combo(self, p):
        user = STORE.user(p.get('token'))
        combo = STORE.combos.get(p.get('code', ''))
        return combo if user and combo and combo['owner'] == user['name'] else None

    def act_application_combination_delete(self, p):
        if not self.own_combo(p):
            return ok('组合码不存在', 201)
        del STORE.combos[p['code']]
        return ok('删除成功')

    def act_application_remove_from_combination(self, p):
        combo = self.own_combo(p)
        app_id = int(p.get('app_id') or 0)
        if not combo or app_id not in combo['apps']:
            return ok('应用不在组合码中', 201)
        combo['apps'].remove(app_id)
        return ok('移除成功')

    def act_application_feedback(self, p):
        if not STORE.user(p.get('token')):
            return ok('请先登录', 201)
        STORE.feedback.append({k: p.get(k) for k in ('application_id', 'reason')})
        return ok('反馈成功')

    def act_application_error_report(self, p):
        STORE.errors.append(p.get('json') or p)
        return ok('ok')

    def act_application_tisu_status(self, p):
        return ok({'until': 0})

    def act_tisu_config(self, p):
        return ok(STORE.data['tisu'])

    def act_get_cf_ips(self, p):
        return ok(STORE.data['cf'])

    # ---- remote push ----
    def remote_push(self, p):
        action = p.get('action')
        if action == 'create':
            code = STORE.new_code(STORE.sessions, 6)
            now = int(time.time())
            STORE.sessions[code] = {'id': len(STORE.sessions) + 1, 'device': p.get('device_name', ''),
                                    'status': 1, 'tasks': []}
            dialog = dict(STORE.data['push_dialog'], image_url='')
            return {'code': 0, 'msg': 'ok', 'data': {
                'session_id': STORE.sessions[code]['id'], 'push_code': code,
                'push_url': self.base() + '/wen/remote_push_api.php?action=push&code=' + code,
                'expired_time': time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(now + 3600)),
                'expired_at': now + 3600, 'dialog_config': dialog}}
        session = STORE.sessions.get(p.get('code', ''))
        if action == 'push':
            app = STORE.apps.get(int(p.get('app_id') or 0))
            if not session or session['status'] != 1 or not app:
                return {'code': 1, 'msg': '推送码或应用无效'}
            j = self.app_json(app)
            task = {'id': len(STORE.tasks) + 1, 'app_name': j['name'], 'app_icon': j['icon'],
                    'app_version': j['version'], 'app_size': j['size'], 'download_url': j['download'],
                    'package_name': j['only'], 'md5': j['md5'], 'status': 0, 'progress': 0,
                    'error_msg': '', 'created_at': int(time.time())}
            STORE.tasks[task['id']] = task
            session['tasks'].append(task['id'])
            return {'code': 0, 'msg': '已推送', 'data': task}
        if action == 'status':
            if not session:
                return {'code': 1, 'msg': '会话不存在'}
            return {'code': 0, 'msg': 'ok', 'data': [STORE.tasks[t] for t in session['tasks']]}
        if action == 'heartbeat':
            if not session:
                return {'code': 1, 'msg': '会话不存在'}
            pending = [STORE.tasks[t] for t in session['tasks'] if STORE.tasks[t]['status'] == 0]
            return {'code': 0, 'msg': 'ok', 'data': {'pending_tasks': pending, 'session_status': session['status']}}
        if action == 'close':
            if not session:
                return {'code': 1, 'msg': '会话不存在'}
            session['status'] = 0
            return {'code': 0, 'msg': 'ok'}
        if action == 'task_update':
            task = STORE.tasks.get(int(p.get('task_id') or 0))
            if not task:
                return {'code': 1, 'msg': '任务不存在'}
            task.update(status=int(p.get('status') or 0), progress=int(p.get('progress') or 0),
                        error_msg=p.get('error_msg', ''))
            return {'code': 0, 'msg': 'ok'}
        return {'code': 1, 'msg': '未知操作'}


def serve(port):
    global STORE
    STORE = Store(os.path.join(HERE, 'data.json'))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    return server


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print('store stand-in on http://127.0.0.1:%d' % port, flush=True)
    serve(port).serve_forever()
