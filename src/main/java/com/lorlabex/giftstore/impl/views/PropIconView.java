/*
 * Builds a square prop icon from stacked image layers: a quality frame at the bottom, the prop
 * image inset inside it, an optional clip image and an optional count label on top. The
 * constructor adds the first two layers. setIconImage loads each layer through ImgLoader, sized to
 * that layer's layout params. setCountViewParams creates the label, so it must run before
 * setCountText, which reads tv_value.
 */
package com.lorlabex.giftstore.impl.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.utils.ImgToUrl;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.imgloader.ImgLoader;

public final class PropIconView extends FrameLayout {

    private ImageView iv_quality_img, iv_image, iv_clip_img;
    private TextView tv_value;
    private float    countTextSize;

    public PropIconView(Context context, int size) {
        super(context);
        iv_quality_img = new ImageView(context);
        iv_quality_img.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(iv_quality_img, new LayoutParams(size, size));

        iv_image = new ImageView(context);
        iv_image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Inset is 10% of the side on every edge: with size 100, scope is 10, so the prop image
        // draws inside an 80x80 area over the quality frame.
        int scope = (int) (size * 0.1F);
        iv_image.setPadding(scope, scope, scope, scope);
        addView(iv_image, new LayoutParams(size, size));
    }

    public void setCountViewParams(int height, float textSize) {

        this.countTextSize = textSize;

        tv_value = new TextView(getContext());
        int pd = KGGiftStore.realSize(5);
        tv_value.setPadding(pd, 0, pd, 0);
        tv_value.setIncludeFontPadding(false);
        tv_value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv_value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tv_value.setTextColor(Color.rgb(255, 255, 255));
        LayoutParams iconPms = (LayoutParams) iv_image.getLayoutParams();
        // The label margin scales 9.5 px per 116 px of icon width: width 100 gives 100 / 116 * 9.5
        // ≈ 8.19, truncated to 8, so the label is 100 - 16 = 84 wide.
        int            mgg   = (int) (iconPms.width / 116F * 9.5F);
        LayoutParams  parmas = new LayoutParams(iconPms.width - mgg * 2, height);
        // Places the label's bottom edge mgg above the icon's bottom: icon 100, label height 20,
        // mgg 8 gives topMargin 72.
        parmas.topMargin = iconPms.height - height - mgg;
        parmas.bottomMargin = mgg;
        parmas.rightMargin = mgg;
        parmas.leftMargin = mgg;
        addView(tv_value, parmas);
        tv_value.setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__transparent_150"));
    }

    /**
     * If the quality image fails, def_qu_id is the fallback, while the prop image falls back to a
     * bundled asset.
     */
    public void setIconImage(String qu_id, String icon_id, String icon_clip_id, String def_qu_id) {
        LayoutParams pms = (LayoutParams) iv_quality_img.getLayoutParams();
        ImgLoader.load(ImgToUrl.keyToUrl(qu_id))
                .setCustomKey(qu_id)
                .size(pms.width, pms.height)
                .error(def_qu_id)
                .into(iv_quality_img);

        pms = (LayoutParams) iv_image.getLayoutParams();
        ImgLoader.load(ImgToUrl.keyToUrl(icon_id))
                .setCustomKey(icon_id)
                .size(pms.width, pms.height)
                .error("android_asset://kg-gift-store/sdk__def_prop.png")
                .into(iv_image);

        // A null or empty clip id clears any earlier clip bitmap but keeps the view, so a reused
        // icon shows no stale clip.
        if (TextUtils.isEmpty(icon_clip_id)) {
            if (iv_clip_img != null) iv_clip_img.setImageBitmap(null);
            return;
        }

        if (iv_clip_img == null) {
            iv_clip_img = new ImageView(getContext());
            iv_clip_img.setScaleType(ImageView.ScaleType.FIT_XY);
            // The clip gets a 15% inset, so it draws smaller than the prop image: width 100 gives
            // 15 on each edge.
            int scope = (int) (pms.width * 0.15F);
            iv_clip_img.setPadding(scope, scope, scope, scope);
            // Index 2 puts the clip above the quality and prop layers, and below the count label
            // if that was already added as child 2.
            addView(iv_clip_img, 2, new LayoutParams(pms.width, pms.height));
        }

        // Sizes the clip load from its own params, which match iv_image's size.
        pms = (LayoutParams) iv_clip_img.getLayoutParams();
        ImgLoader.load(ImgToUrl.keyToUrl(icon_clip_id))
                .setCustomKey(icon_clip_id)
                .size(pms.width, pms.height)
                .into(iv_clip_img);
    }

    public void setCountText(String text) {
        // Resets the paint to the configured size before fitting, so each call starts from the
        // same text size.
        tv_value.getPaint().setTextSize(countTextSize);
        TvUtil.autoFitTextWithNoPadding(tv_value, text, tv_value.getLayoutParams().width, tv_value.getLayoutParams().height);
    }

}
