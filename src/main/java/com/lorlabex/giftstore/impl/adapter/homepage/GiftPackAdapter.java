/*
 * Shows gift pack chains as fixed-size rows built entirely in code, each with a banner image, a
 * title fitted into a box and a discount badge. The adapter remembers one selected row index. Its
 * click wrapper moves that index and sends SELECT payloads, so only the row backgrounds are
 * redrawn. A DISCOUNT payload refreshes just the badge from the chain's current pack, without
 * reloading the banner or title.
 */
package com.lorlabex.giftstore.impl.adapter.homepage;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgChainInfo;
import com.lorlabex.giftstore.impl.views.component.DiscountView;
import com.lorlabex.giftstore.utils.GiftImgLoader;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.widget.recyclerview.KGAdapter;
import com.lorlabex.tools.widget.recyclerview.KGHolder;
import com.lorlabex.tools.widget.recyclerview.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class GiftPackAdapter extends KGAdapter<GiftPackAdapter.GiftPackHolder> {

    /**
     * Payload keys passed to notifyItemChanged, so a partial rebind touches only one part of a
     * row.
     */
    public static final String SELECT   = "select";
    public static final String DISCOUNT = "discount";

    private       List<GiftPkgChainInfo> mData       = new ArrayList<>();
    /**
     * Starts at 0, so the first row is drawn as selected before any click; it is only changed in
     * the click wrapper below.
     */
    private       int                    selectIndex = 0;

    @Override
    public List<GiftPkgChainInfo> getData() {
        // Returns the backing list itself, not a copy, so edits through it change what the rows
        // show.
        return mData;
    }

    @Override
    public GiftPackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root is a bare RelativeLayout; the holder constructor adds and sizes all of its
        // children.
        return new GiftPackHolder(new RelativeLayout(parent.getContext())).setAdapter(this);
    }

    @Override
    public void onBindViewHolder(GiftPackHolder holder, int position) {
        holder.bindHolder(this.mData.get(position), position == this.selectIndex);
    }

    @Override
    public void onBindViewHolder(GiftPackHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        // Every payload is applied; an unknown payload leaves the row unchanged rather than
        // falling back to a full bind.
        for (Object payload : payloads) {
            if (SELECT.equals(payload)) {
                holder.onSelect(position == this.selectIndex);
            }

            if (DISCOUNT.equals(payload)) {
                holder.updateDiscount(this.mData.get(position));
            }
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        // The lambda's selectIndex parameter shadows the field, so the field is always written as
        // this.selectIndex. The caller's listener runs before the selection moves.
        super.setOnItemClickListener((holder, view, selectIndex) -> {
            if (listener != null) {
                listener.onItemClick(holder, view, selectIndex);
            }
            // The old row is notified before the field is overwritten. For example, if 0 is
            // selected and row 2 is tapped, rows 0 and 2 both get SELECT. When they rebind, the
            // field is already 2, so row 0 clears its background and row 2 shows it.
            notifyItemChanged(this.selectIndex, SELECT);
            this.selectIndex = selectIndex;
            notifyItemChanged(selectIndex, SELECT);
        });
    }

    static class GiftPackHolder extends KGHolder<GiftPackHolder> implements View.OnClickListener {

        private final RelativeLayout mainRt;
        private final ImageView      bannerIv;
        private final TextView       giftTitleTv;
        private final DiscountView   discountView;

        public GiftPackHolder(View view) {
            super(view);

            this.mainRt = (RelativeLayout) view;
            // Each row is 330 by 174 units, scaled by realSize.
            this.mainRt.setLayoutParams(new RelativeLayout.LayoutParams(KGGiftStore.realSize(330.0F), KGGiftStore.realSize(174.0F)));

            this.bannerIv = new ImageView(this.mainRt.getContext());
            // Ids are needed because the title's ALIGN_LEFT rule refers to the banner by id.
            this.bannerIv.setId(VTools.getId());

            RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(280.0F), KGGiftStore.realSize(164.0F));
            bannerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.mainRt.addView(bannerIv, bannerLp);

            this.giftTitleTv = new TextView(this.mainRt.getContext());
            this.giftTitleTv.setId(VTools.getId());
            this.giftTitleTv.setSingleLine();
            this.giftTitleTv.setGravity(Gravity.CENTER);
            this.giftTitleTv.setTextColor(Color.parseColor("#FFF8DF"));
            this.giftTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSize(20.0F));

            RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(160.0F), KGGiftStore.realSize(36.0F));
            titleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // This puts the title's left edge on the banner's left edge, not the row's.
            titleLp.addRule(RelativeLayout.ALIGN_LEFT, this.bannerIv.getId());
            titleLp.topMargin = KGGiftStore.realSize(36.0F);
            this.mainRt.addView(this.giftTitleTv, titleLp);

            // The title gets a fixed background image behind its text.
            ImgLoader.load("android_asset://kg-gift-store/sdk__text_bg.png")
                    .asDrawable()
                    .into(giftTitleTv);

            this.discountView = new DiscountView(view.getContext());
            this.discountView.setId(VTools.getId());
            this.discountView.setBackground("");
            RelativeLayout.LayoutParams discountLp = new RelativeLayout.LayoutParams(KGGiftStore.realSize(84.0F), KGGiftStore.realSize(84.0F));
            discountLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            discountLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            discountLp.topMargin = KGGiftStore.realSize(10.0F);
            this.mainRt.addView(this.discountView, discountLp);

            this.mainRt.setOnClickListener(this);
        }

        public void bindHolder(GiftPkgChainInfo data, boolean isSelect) {
            onSelect(isSelect);
            GiftImgLoader.load(data.smallBanner())
                    .placeholder("android_asset://kg-gift-store/sdk__def_small_banner.png")
                    .error("android_asset://kg-gift-store/sdk__def_small_banner.png")
                    .into(this.bannerIv);

            ViewGroup.LayoutParams lp = this.giftTitleTv.getLayoutParams();
            // The paint is reset to size 26 on every bind, so a holder reused from a row with a
            // different name starts fitting from the same size.
            this.giftTitleTv.getPaint().setTextSize(KGGiftStore.realSize(26.0F));
            TvUtil.autoFitTextWithNoPadding(this.giftTitleTv, data.name, lp.width, lp.height);
            // Shows the discount of the pack at curGiftPkgIndex, so a discount of 30 is shown as
            // "30%". That index must be valid for giftPkgInfos, or get throws.
            this.discountView.setDiscount(data.giftPkgInfos.get(data.curGiftPkgIndex).discount + "%", KGGiftStore.realSize(18.0F));
        }

        public void onSelect(boolean select) {
            if (select) {
                ImgLoader.load("android_asset://kg-gift-store/homepage/gift_pack_select_bg.png")
                        .asDrawable()
                        .into(mainRt);
            } else {
                // Clearing the background is the only difference between selected and unselected
                // rows.
                mainRt.setBackground(null);
            }
        }

        public void updateDiscount(GiftPkgChainInfo giftPkgChainInfo) {
            // Reads whichever pack curGiftPkgIndex points to at rebind time, so changing that
            // index and then sending DISCOUNT updates the badge.
            this.discountView.setDiscount(giftPkgChainInfo.giftPkgInfos.get(giftPkgChainInfo.curGiftPkgIndex).discount + "%", KGGiftStore.realSize(18.0F));
        }
    }
}
