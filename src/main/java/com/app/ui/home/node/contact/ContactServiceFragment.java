/*
 * Shows a customer-service panel inside a view pager page: a title, a subtitle, a QR code with a
 * caption, and QQ group rows. When the view is created, it first fills in built-in default text
 * and a QR code generated locally from the default service URL. It then fetches a config on a
 * single background thread and posts the results back to the main thread. A remote QR image
 * replaces the local one when the config supplies it, with one retry on the alternate host if
 * loading fails. Each UI step checks binding for null, which onDestroyView sets so that late
 * callbacks do nothing.
 */
package com.app.ui.home.node.contact;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.base.DemandLoadViewPagerFragment;
import com.app.util.QqGroupParser;
import com.app.util.http.ContactServiceApi;
import com.tvzhushou.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class ContactServiceFragment extends DemandLoadViewPagerFragment {
    /**
     * Set only by onDemandCreateView and cleared in onDestroyView. All view access goes through
     * it, so null means there is no view.
     */
    public com.tvzhushou.app.databinding.FragmentContactServiceBinding binding;
    /**
     * Used to post background results and retries onto the main thread, where views may be
     * touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker, so config requests run one at a time off the main thread. It is shut down when
     * the fragment is destroyed.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * These defaults are shown before the server config arrives, and each one replaces a config
     * field that is null or blank.
     */
    private String defaultTitle = "联系客服";
    private String defaultSubtitle = "如有问题或建议，请通过以下方式联系我们，我们将尽快为您解决";
    private String defaultQrText = "扫一扫，添加客服微信";
    private String defaultQqGroup = "QQ交流群：123456789";
    /**
     * Encoded into the locally generated QR code, both at startup and as the fallback under a
     * remote image.
     */
    private String defaultKefuUrl = "https://www.primary.example/kefu";

    /**
     * Encodes text as a 400 by 400 matrix with UTF-8, error correction level M and a margin of 1,
     * then copies the matrix into an ARGB bitmap. It returns null when the encoder throws, and
     * callers then keep whatever image is already shown.
     */
    private Bitmap createQRCodeBitmap(String text) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
            // The bitmap size is read back from the matrix rather than assumed to be 400.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y = y + 1) {
                for (int x = 0; x < width; x = x + 1) {
                    // The pixel array is row-major, so pixel (x, y) sits at y * width + x. With a
                    // width of 400, the point (3, 2) lands at index 803. Set cells are opaque
                    // black and the others are opaque white.
                    pixels[y * width + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            return bmp;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a remote image into the QR view, with the request tied to this fragment.
     * fallbackBitmap becomes the error image, and allowAltOnFailure permits one retry on the other
     * host.
     */
    public final void loadQrImage(String url, boolean allowAltOnFailure, Bitmap fallbackBitmap) {
        // 视图已销毁（binding 置空）时不再加载
        if (binding == null) return;
        RequestBuilder<Drawable> req =
                Glide.with(this)
                        .load(url);
        // With no fallback bitmap, no error image is set on the request here.
        if (fallbackBitmap != null) {
            req.error(new BitmapDrawable(getResources(), fallbackBitmap));
        }
        req.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                            Target<Drawable> target,
                            boolean isFirstResource) {
                        // On failure, the retry uses the other host with allowAltOnFailure set to
                        // false, so the two hosts cannot alternate endlessly. The retry is posted
                        // instead of started inside the callback, and it is skipped when the view
                        // is already gone.
                        String altUrl = alternateUrl(url);
                        if (allowAltOnFailure && altUrl != null && binding != null) {
                            handler.post(() -> loadQrImage(altUrl, false, fallbackBitmap));
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource) {
                        return false;
                    }
                })
                .into(binding.kefuQrCodeImageView);
    }

    @Override
    public View onDemandCreateView() {
        // The layout is inflated with no parent. missingId is updated before each lookup, so the
        // exception names the first required child that is absent.
        View root = getLayoutInflater().inflate(R.layout.fragment_contact_service, null, false);
        // 逐个查找必需的子视图，缺失时抛出带资源名的异常
        int missingId = R.id.contactCard;
        LinearLayout contactCard = root.findViewById(R.id.contactCard);
        if (contactCard != null) {
            missingId = R.id.kefuQrCodeImageView;
            ImageView kefuQrCodeImageView = root.findViewById(R.id.kefuQrCodeImageView);
            if (kefuQrCodeImageView != null) {
                missingId = R.id.qqGroupContainer;
                LinearLayout qqGroupContainer = root.findViewById(R.id.qqGroupContainer);
                if (qqGroupContainer != null) {
                    missingId = R.id.qqGroupLabelText;
                    TextView qqGroupLabelText = root.findViewById(R.id.qqGroupLabelText);
                    if (qqGroupLabelText != null) {
                        missingId = R.id.qrText;
                        TextView qrText = root.findViewById(R.id.qrText);
                        if (qrText != null) {
                            missingId = R.id.subtitleText;
                            TextView subtitleText = root.findViewById(R.id.subtitleText);
                            if (subtitleText != null) {
                                missingId = R.id.titleText;
                                TextView titleText = root.findViewById(R.id.titleText);
                                if (titleText != null) {
                                    // Reached only when all seven children were found; the root
                                    // itself is cast to LinearLayout.
                                    binding = new com.tvzhushou.app.databinding.FragmentContactServiceBinding(
                                            (LinearLayout) root, contactCard, kefuQrCodeImageView, qqGroupContainer,
                                            qqGroupLabelText, qrText, subtitleText, titleText);
                                    return root;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. The resource name of that view is appended to
        // the message.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public void onViewPagerFragmentResume() {
        // After the page resumes, the contact card gets focus once the root has run its posted
        // work, but only if nothing in the activity already holds focus, so existing focus is not
        // taken away.
        super.onViewPagerFragmentResume();
        if (binding != null) {
            binding.getRoot().post(() -> {
                // Binding is checked again here because the view may be destroyed before the
                // posted runnable runs.
                if (binding != null && getActivity() != null && getActivity().getCurrentFocus() == null) {
                    binding.contactCard.requestFocus();
                }
            });
        }
    }

    /**
     * Swaps the primary host for the mirror host and the mirror host for the primary one. It
     * returns null for a null URL or a URL on neither host, and that null stops the retry in
     * loadQrImage. The primary check comes first, so a URL containing both names has only its
     * primary part replaced.
     */
    private static String alternateUrl(String url) {
        if (url == null) return null;
        if (url.contains("primary.example")) return url.replace("primary.example", "mirror.example");
        if (url.contains("mirror.example")) return url.replace("mirror.example", "primary.example");
        return null;
    }

    private void downloadAndShowImage(final String imageUrl) {
        // Shows the locally generated default QR first, then requests the remote one. The retry on
        // the other host is allowed only when that local fallback exists.
        if (binding == null) return;
        // 先显示本地生成的二维码兜底，远端图片加载失败时仍有内容。
        Bitmap fallback = createQRCodeBitmap(defaultKefuUrl);
        if (fallback != null) {
            binding.kefuQrCodeImageView.setImageBitmap(fallback);
        }
        loadQrImage(imageUrl, fallback != null, fallback);
    }

    private void generateQRCode(String url) {
        // A null bitmap from a failed encode leaves the current image unchanged.
        Bitmap bitmap = createQRCodeBitmap(url);
        if (bitmap != null && binding != null) {
            binding.kefuQrCodeImageView.setImageBitmap(bitmap);
        }
    }

    private void loadConfigFromServer() {
        // The blocking getConfig call runs on the worker thread. Only a non-null config with code
        // 200 and non-null data changes anything. Any exception is printed, and the defaults stay
        // on screen.
        executorService.execute(() -> {
            try {
                ContactServiceApi.ContactServiceConfig config = ContactServiceApi.getConfig();
                if (config != null && config.code == 200 && config.data != null) {
                    final String title = stringOrDefault(config.data.title, defaultTitle);
                    final String subtitle = stringOrDefault(config.data.subtitle, defaultSubtitle);
                    final String qrText = stringOrDefault(config.data.qr_text, defaultQrText);
                    final String qqGroup = stringOrDefault(config.data.qq_group, defaultQqGroup);
                    // qr_code has no default: a null or empty value keeps the locally generated
                    // image.
                    final String qrCode = config.data.qr_code;
                    handler.post(() -> {
                        if (binding == null) return;
                        updateTextViews(title, subtitle, qrText, qqGroup);
                        if (qrCode != null && !qrCode.isEmpty()) {
                            downloadAndShowImage(qrCode);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 把 qq_group 文本解析成多个分组，每个分组渲染为"大字群号 + 状态徽章"。
     */
    private void renderQqGroups(String raw) {
        if (binding == null) return;
        LinearLayout container = binding.qqGroupContainer;
        // Old rows are removed first, so the default call and the later server call do not stack
        // their rows.
        container.removeAllViews();
        List<QqGroupParser.Group> groups = QqGroupParser.parse(raw);
        // With no groups, the label is hidden and the container stays empty.
        if (groups.isEmpty()) {
            binding.qqGroupLabelText.setVisibility(View.GONE);
            return;
        }
        String leadingLabel = "";
        // The label above the rows is the first non-empty label among the groups; labels in later
        // groups are not shown.
        for (QqGroupParser.Group g : groups) {
            if (g.label != null && !g.label.isEmpty()) { leadingLabel = g.label; break; }
        }
        binding.qqGroupLabelText.setText(leadingLabel);
        binding.qqGroupLabelText.setVisibility(leadingLabel.isEmpty() ? View.GONE : View.VISIBLE);

        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < groups.size(); i++) {
            QqGroupParser.Group g = groups.get(i);
            // 行容器：横向排列、垂直居中，左侧群号，右侧状态徽章
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows after the first get an 8dp top gap converted through density, so at density 2.0
            // the gap is 16 pixels.
            if (i > 0) rowLp.topMargin = (int) (8 * density);
            row.setLayoutParams(rowLp);

            TextView num = new TextView(requireContext());
            num.setText(g.number);
            num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f);
            num.setTypeface(Typeface.DEFAULT_BOLD);
            num.setTextColor(ContextCompat.getColor(requireContext(), R.color.tv_cyan_text));
            num.setIncludeFontPadding(false);
            num.setLetterSpacing(0.02f);
            row.addView(num);

            if (!g.status.isEmpty()) {
                // A status containing 未满 or 正常 counts as ok and gets the tv_cyan_text colour on
                // the tv_tag_cyan background. Any other non-empty status gets the tv_sub colour on
                // tv_chip.
                boolean ok = g.status.contains("未满") || g.status.contains("正常");
                TextView badge = new TextView(requireContext());
                badge.setText(g.status);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                badge.setGravity(Gravity.CENTER);
                badge.setTextColor(ContextCompat.getColor(requireContext(),
                        ok ? R.color.tv_cyan_text : R.color.tv_sub));
                badge.setBackgroundResource(ok ? R.drawable.tv_tag_cyan : R.drawable.tv_chip);
                // The badge is 30dp tall with a 16dp gap after the number, and its width follows
                // its text.
                LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        (int) (30 * density));
                bLp.leftMargin = (int) (16 * density);
                row.addView(badge, bLp);
            }
            container.addView(row);
        }
    }

    private static String stringOrDefault(String val, String fallback) {
        // Whitespace-only values count as missing: "  " gives the fallback, while " a " is
        // returned untrimmed.
        return (val == null || val.trim().isEmpty()) ? fallback : val;
    }

    private void updateTextViews(String title, String subtitle, String qrText, String qqGroup) {
        // Makes the three text views visible before rebuilding the group rows. It is called once
        // with the defaults and again with server values.
        if (binding == null) return;
        binding.titleText.setText(title);
        binding.titleText.setVisibility(View.VISIBLE);
        binding.subtitleText.setText(subtitle);
        binding.subtitleText.setVisibility(View.VISIBLE);
        binding.qrText.setText(qrText);
        binding.qrText.setVisibility(View.VISIBLE);

        renderQqGroups(qqGroup);
    }

    @Override
    public void onDemandViewCreated() {
        // The defaults are drawn synchronously. The local QR is posted before the fetch starts, so
        // it is drawn before any server result posted later to the same handler.
        super.onDemandViewCreated();
        updateTextViews(defaultTitle, defaultSubtitle, defaultQrText, defaultQqGroup);
        handler.post(() -> {
            if (binding != null) {
                generateQRCode(defaultKefuUrl);
            }
        });
        loadConfigFromServer();
    }

    @Override
    public void onDestroyView() {
        // A request already running still finishes, but its posted update returns early because
        // binding is null by then.
        super.onDestroyView();
        // 释放 binding，避免内存泄漏，并让 loadQrImage 中的 listener 感知视图已销毁
        binding = null;
    }

    @Override
    public void onDestroy() {
        // shutdown stops the executor from taking new work; it is kept until the fragment itself
        // goes, since a recreated view loads through it again.
        super.onDestroy();
        if (executorService != null) {
            executorService.shutdown();
        }
    }
}
