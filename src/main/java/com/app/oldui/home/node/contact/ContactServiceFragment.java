/*
 * Shows a contact-support page whose title, subtitle, caption, group list and scannable image
 * start from built-in defaults and are then replaced by values fetched from a server. When the
 * lazily created view appears, the defaults are drawn at once and a matrix image for the default
 * address is built on the main thread. At the same time a single background executor fetches the
 * config. A good response is posted back through a main-looper handler, which updates the texts,
 * rebuilds the group rows and, when an image address is given, downloads that image on its own
 * thread into the same image view. Every UI write checks the binding, which is cleared when the
 * view is destroyed.
 */
package com.app.oldui.home.node.contact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.util.QqGroupParser;
import com.app.util.http.ContactServiceApi;
import com.tvzhushou.app.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.tvzhushou.app.databinding.OldFragmentContactServiceBinding;

public class ContactServiceFragment extends DemandLoadViewPagerFragment {
    /**
     * Set only when all six required views are found; it is null before view creation and after
     * onDestroyView, so every UI path checks it first.
     */
    private OldFragmentContactServiceBinding binding;

    /**
     * Bound to the main looper, so runnables posted from background threads touch views on the UI
     * thread.
     */
    private Handler handler;
    /**
     * One worker thread, created once with the fragment, so config requests run one after another
     * and never in parallel.
     */
    private ExecutorService executorService;

    // 默认值
    private String defaultTitle = "联系客服";
    private String defaultSubtitle = "如有问题或建议，请通过以下方式联系我们，我们将尽快为您解决";
    private String defaultQrText = "扫一扫，添加客服微信";
    private String defaultQqGroup = "QQ交流群：123456789";
    /**
     * Content encoded into the locally generated image until the server supplies an image address.
     */
    private String defaultKefuUrl = "https://www.support-site.example/kefu"; // 默认二维码内容

    public ContactServiceFragment() {
        handler = new Handler(Looper.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * 生成二维码
     */
    private void generateQRCode(String content) {
        try {
            // Encoder hints for UTF-8 text, a medium error-correction level and a one-cell margin.
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);

            // The size is requested as 400 by 400, but the loop below uses the dimensions read
            // back from the returned matrix.
            BitMatrix bitMatrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE, 400, 400, hints);

            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            // Rows are packed row-major, so cell (x, y) goes to index y * width + x; with width
            // 400, cell (5, 2) lands at 805, and set cells become opaque black while the rest
            // become opaque white.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the pixel array has no padding between rows.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            if (binding != null) {
                binding.kefuQrCodeImageView.setImageBitmap(bitmap);
            }

        } catch (WriterException e) {
            // Only the encoder's own exception is caught; on failure the image view keeps whatever
            // it showed before.
            e.printStackTrace();
        }
    }

    @Override
    public View onDemandCreateView() {
        // 绑定布局，保存binding实例
        View rootView = getLayoutInflater().inflate(R.layout.old_fragment_contact_service, null, false);
        // id is updated before each lookup, so when the block breaks out, id still names the view
        // that was missing and the exception reports it.
        int id = R.id.kefuQrCodeImageView;
        missingId:
        {
            ImageView kefuQrCodeImageView = rootView.findViewById(id);
            if (kefuQrCodeImageView == null)
                break missingId;

            id = R.id.qqGroupContainer;
            LinearLayout qqGroupContainer = rootView.findViewById(id);
            if (qqGroupContainer == null)
                break missingId;

            id = R.id.qqGroupLabelText;
            TextView qqGroupLabelText = rootView.findViewById(id);
            if (qqGroupLabelText == null)
                break missingId;

            id = R.id.qrText;
            TextView qrText = rootView.findViewById(id);
            if (qrText == null)
                break missingId;

            id = R.id.subtitleText;
            TextView subtitleText = rootView.findViewById(id);
            if (subtitleText == null)
                break missingId;

            id = R.id.titleText;
            TextView titleText = rootView.findViewById(id);
            if (titleText == null)
                break missingId;

            // The root is cast to ScrollView, so the layout's root element must be one or this
            // throws ClassCastException.
            binding = new OldFragmentContactServiceBinding(
                    (ScrollView) rootView,
                    kefuQrCodeImageView,
                    qqGroupContainer,
                    qqGroupLabelText,
                    qrText,
                    subtitleText,
                    titleText
            );

            return rootView;
        }

        // Reached only through a break, that is, when one of the six views is absent from the
        // inflated layout.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    /**
     * 下载并显示图片
     */
    private void downloadAndShowImage(final String imageUrl) {
        // Uses a fresh thread per call rather than the executor, so an image download can run
        // alongside the next config request.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // 创建URL对象
                URL url = new URL(imageUrl);

                // 打开HTTP连接
                connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading are each limited to 5 seconds; a timeout throws and lands
                // in the catch below.
                connection.setConnectTimeout(5000);  // 5秒超时
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.connect();

                // 读取图片数据
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;

                // 获取输入流
                try (InputStream inputStream = connection.getInputStream()) {
                    // Reads 8 KB at a time until the stream reports end of data, buffering the
                    // whole image in memory.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead);
                    }
                }

                byte[] imageBytes = byteArrayOutputStream.toByteArray();

                // 解码位图
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass decodes only the bounds into options, allocating no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                // 计算缩放比例
                int scale = 1;
                final int maxSize = 1024;
                // Doubles the sample size until both sides fit in 1024; for 3000 by 2000, scale 1
                // gives 3000, scale 2 gives 1500, and scale 4 gives 750 by 500, so 4 is used.
                while (options.outWidth / scale > maxSize || options.outHeight / scale > maxSize) {
                    scale *= 2;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                // RGB_565 stores 2 bytes per pixel and no alpha, half the memory of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                // 在主线程更新UI
                if (bitmap != null) {
                    // A null bitmap means the bytes were not decodable, so nothing is posted and
                    // the current image stays.
                    handler.post(() -> {
                        if (binding != null) {
                            binding.kefuQrCodeImageView.setImageBitmap(bitmap);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * 从服务器加载配置
     */
    private void loadConfigFromServer() {
        executorService.execute(() -> {
            try {
                ContactServiceApi.ContactServiceConfig config = ContactServiceApi.getConfig();

                // Anything but code 200 with a data object is ignored, leaving the defaults on
                // screen; thrown errors are only printed.
                if (config != null && config.code == 200 && config.data != null) {
                    // 提取数据
                    String title = config.data.title != null ? config.data.title : defaultTitle;
                    String subtitle = config.data.subtitle != null ? config.data.subtitle : defaultSubtitle;
                    String qrText = config.data.qr_text != null ? config.data.qr_text : defaultQrText;
                    String qqGroup = config.data.qq_group != null ? config.data.qq_group : defaultQqGroup;
                    // Has no default: a null or empty value keeps the image that is already shown.
                    String qrCode = config.data.qr_code;

                    // 在主线程更新UI
                    handler.post(() -> {
                        // Rechecked on the main thread because the view may have been destroyed
                        // while the request was running.
                        if (binding != null) {
                            // 设置文本
                            updateTextViews(title, subtitle, qrText, qqGroup);

                            // 加载二维码
                            if (qrCode != null && !qrCode.isEmpty()) {
                                downloadAndShowImage(qrCode);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 渲染QQ群展示区
     */
    private void renderQqGroups(String qqText) {
        if (binding == null) return;

        LinearLayout container = binding.qqGroupContainer;
        // Cleared first, so rendering the defaults and then the server value replaces the rows
        // rather than appending to them.
        container.removeAllViews();

        List<QqGroupParser.Group> groups = QqGroupParser.parse(qqText);
        // With no parsed groups, both the label and the rows stay hidden or empty.
        if (groups.isEmpty()) {
            binding.qqGroupLabelText.setVisibility(View.GONE);
            return;
        }

        // 取第一个非空 label 作为标签（所有条目共用）
        String label = "";
        for (QqGroupParser.Group g : groups) {
            // The first non-empty label is used for all rows; if none is found, the label view is
            // hidden.
            if (g.label != null && !g.label.isEmpty()) { label = g.label; break; }
        }
        binding.qqGroupLabelText.setText(label);
        binding.qqGroupLabelText.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);

        // Converts dp to pixels: 6 dp at density 2.0 gives 12 px, truncated by the int cast.
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < groups.size(); i++) {
            QqGroupParser.Group g = groups.get(i);

            // 每个群一行：水平 LinearLayout，号码在左，状态在右
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin goes only between rows, not above the first.
            if (i > 0) rowParams.topMargin = (int)(6 * density);
            row.setLayoutParams(rowParams);

            // 群号 TextView
            TextView tvNumber = new TextView(getContext());
            tvNumber.setText(g.number);
            tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tvNumber.setTypeface(Typeface.DEFAULT_BOLD);
            tvNumber.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            row.addView(tvNumber);

            // 状态 TextView（如果有）
            if (!g.status.isEmpty()) {
                // The status follows the number with a 6 dp gap and is wrapped in full-width
                // parentheses.
                TextView tvStatus = new TextView(getContext());
                tvStatus.setText("（" + g.status + "）");
                tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.tips_text));
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                statusParams.leftMargin = (int)(6 * density);
                row.addView(tvStatus, statusParams);
            }

            container.addView(row);
        }
    }

    /**
     * 更新文本视图
     */
    private void updateTextViews(String title, String subtitle, String qrText, String qqGroup) {
        if (binding == null) return;

        // 使用View Binding直接更新UI
        binding.titleText.setText(title);
        // Forced visible on every call, whatever visibility the layout gave these views.
        binding.titleText.setVisibility(View.VISIBLE);

        binding.subtitleText.setText(subtitle);
        binding.subtitleText.setVisibility(View.VISIBLE);

        binding.qrText.setText(qrText);
        binding.qrText.setVisibility(View.VISIBLE);

        // 渲染QQ群展示区
        renderQqGroups(qqGroup);
    }

    @Override
    public void onDemandViewCreated() {
        // Order matters here: the defaults are shown at once, so the page is filled before the
        // asynchronous server load can finish.
        super.onDemandViewCreated();

        // 1. 先使用默认值更新UI
        updateTextViews(defaultTitle, defaultSubtitle, defaultQrText, defaultQqGroup);

        // 2. 生成默认二维码
        handler.post(() -> {
            // Posted rather than called directly, so generation runs after this callback returns;
            // because it is queued before the config task even starts, a later server image is
            // always posted after it and replaces it.
            if (binding != null) {
                generateQRCode(defaultKefuUrl);
            }
        });

        // 3. 从服务器加载配置
        loadConfigFromServer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the binding makes any callback still pending skip its UI updates.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor lives as long as the fragment, since a recreated view loads through it
        // again; shutting down stops new tasks from being accepted.
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
