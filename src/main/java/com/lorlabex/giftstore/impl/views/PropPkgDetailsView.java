/*
 * Shows a full-window translucent overlay holding a details card for one gift package item: its
 * icon, its name in the quality colour, an HTML description, and a list of its contents. The
 * constructor builds the card in rl_view_bg but does not attach it. setLocationInWindow measures
 * the card, picks a top margin that keeps it on screen, and adds it. Call it once, after
 * construction, because a second call would add a view that already has a parent. A tap on the
 * overlay outside the card closes the window, while taps on the card itself are swallowed.
 */
package com.lorlabex.giftstore.impl.views;

import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlabex.giftstore.KGGiftStore;
import com.lorlabex.giftstore.data.GiftPkgItemInfo;
import com.lorlabex.giftstore.impl.adapter.PropsItemsAdapter;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.TvUtil;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.VTools;
import com.lorlabex.tools.imgloader.ImgLoader;
import com.lorlabex.tools.imgloader.transgorm.TransformTo9Patch;
import com.lorlabex.tools.widget.KGViewGroup;

public class PropPkgDetailsView extends KGViewGroup {

    /**
     * The card container, built in the constructor and attached only in setLocationInWindow.
     */
    private RelativeLayout rl_view_bg;

    public PropPkgDetailsView(GiftPkgItemInfo info, int viewW) {
        super(KGTools.getActivity());
        this.setBackgroundColor(UIUtil.getColor(getContext(), "kg_tools__translucent"));

        int paddingSize = KGGiftStore.realSize(10);

        rl_view_bg = new RelativeLayout(this.getContext());
        rl_view_bg.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        RelativeLayout.LayoutParams rl_view_bg_pms = new RelativeLayout.LayoutParams(viewW, LayoutParams.WRAP_CONTENT);
        rl_view_bg.setLayoutParams(rl_view_bg_pms);

        //背景
        ImgLoader.load("android_asset://kg-gift-store/sdk__prop_details_bg.png")
                 .transformDrawable(new TransformTo9Patch(KGGiftStore.SCALE) {
                     @Override
                     public int[] getDivX(int src_w) {
                         // Both divs mark the centre of the source as the stretch region (src_w
                         // 200 gives {99, 100}), so the background's edges keep their shape as the
                         // card stretches to viewW.
                         return new int[]{src_w / 2 - 1, src_w / 2};
                     }

                     @Override
                     public int[] getDivY(int src_h) {
                         return new int[]{src_h / 2 - 1, src_h / 2};
                     }
                 })
                 .size(rl_view_bg_pms.width, rl_view_bg_pms.height)
                 .asDrawable()
                 .into(rl_view_bg);

        //添加道具图标
        int ico_size = KGGiftStore.realSize(100);
        PropIconView propIconView = new PropIconView(this.getContext(), ico_size);
        propIconView.setId(VTools.getId());
        RelativeLayout.LayoutParams propIconViewPms = new RelativeLayout.LayoutParams(ico_size, ico_size);
        rl_view_bg.addView(propIconView, propIconViewPms);
        // The icon gets only its image layers here; setCountViewParams is never called, so it has
        // no count label.
        propIconView.setIconImage(info.imgQuality(), info.img(), info.imgChip(), info.defQualityImg());

        //添加道具名称
        TextView tv_name = new TextView(this.getContext());
        tv_name.setTextColor(info.getQualityColor());
        int namePadding = KGGiftStore.realSize(5);
        tv_name.setId(VTools.getId());
        tv_name.setIncludeFontPadding(false);
        tv_name.setGravity(Gravity.LEFT | Gravity.START);
        tv_name.setMaxLines(3);
        tv_name.setTextColor(info.getQualityColor());
        tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(20));
        tv_name.setPadding(namePadding, namePadding, 0, namePadding);
        // The name fills the card's inner width beside the icon. If viewW is 500 and the scaled
        // padding and icon are 10 and 100, the name gets 500 - 20 - 100 = 380 px, and its height
        // equals the icon so up to three lines sit beside it.
        RelativeLayout.LayoutParams name_pms = new RelativeLayout.LayoutParams(rl_view_bg_pms.width - paddingSize * 2 - ico_size, ico_size);
        name_pms.addRule(RelativeLayout.RIGHT_OF, propIconView.getId());
        rl_view_bg.addView(tv_name, name_pms);
        // Fits the name text into the exact box computed for name_pms.
        TvUtil.autoFitMoreLineWithNoPadding(tv_name, info.name, name_pms.width, name_pms.height);

        //添加道具描述
        TextView tv_desc = new TextView(this.getContext());
        tv_desc.setId(VTools.getId());
        tv_desc.setTextColor(Color.rgb(135, 130, 112));
        tv_desc.setIncludeFontPadding(false);
        tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, KGGiftStore.realSizeF(18));
        RelativeLayout.LayoutParams desc_pms = new RelativeLayout.LayoutParams(rl_view_bg_pms.width - paddingSize * 2, LayoutParams.WRAP_CONTENT);
        desc_pms.addRule(RelativeLayout.BELOW, propIconView.getId());
        rl_view_bg.addView(tv_desc, desc_pms);
        // The description is parsed as HTML and sits below the icon, across the full inner width.
        tv_desc.setText(Html.fromHtml(info.desc));

        RecyclerView rv_list = new RecyclerView(getContext());
        // With nested scrolling off and a WRAP_CONTENT height, the list grows with its rows inside
        // the card.
        rv_list.setNestedScrollingEnabled(false);
        rv_list.setItemAnimator(null);
        rv_list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv_list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The variable is reused with a smaller value for the list padding; the card's padding was
        // already applied above and is unaffected.
        paddingSize = KGGiftStore.realSize(3);
        rv_list.setPadding(paddingSize, paddingSize, paddingSize, 0);
        // Rows get the description's width.
        PropsItemsAdapter propsItemsAdapter = new PropsItemsAdapter(desc_pms.width, KGGiftStore.realSize(70));
        rv_list.setAdapter(propsItemsAdapter);
        RelativeLayout.LayoutParams rv_list_pms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rv_list_pms.addRule(RelativeLayout.BELOW, tv_desc.getId());
        rl_view_bg.addView(rv_list, rv_list_pms);


        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCurrentWindow();
            }
        });
        // This empty listener consumes taps on the card, so they do not reach the overlay's
        // listener and close the window.
        rl_view_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The list is hidden only when the item has neither item props nor altar summons;
        // otherwise the adapter is filled from the info.
        if (info.getItemPropInfos().isEmpty() && info.getAltar_summon().isEmpty()) {
            rv_list.setVisibility(GONE);
        } else {
            propsItemsAdapter.updateAllData(info);
        }

    }

    public void setLocationInWindow(int X, int Y) {
        //检测显示是否合适
        int wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        rl_view_bg.measure(wSpec, hSpec);
        RelativeLayout.LayoutParams rl_pms = (RelativeLayout.LayoutParams) rl_view_bg.getLayoutParams();
        // There are three cases. A card taller than the screen starts at the top. A card that
        // would run past the bottom is pinned to the bottom: screen 1000, card 300, Y 800 gives
        // 300 > 200, so topMargin is 700. Otherwise the card starts at Y.
        if (rl_view_bg.getMeasuredHeight() > UIUtil.scHeight()) {
            rl_pms.topMargin = 0;
        } else if (rl_view_bg.getMeasuredHeight() > (UIUtil.scHeight() - Y)) {
            rl_pms.topMargin = (UIUtil.scHeight() - rl_view_bg.getMeasuredHeight());
        } else {
            rl_pms.topMargin = Y;
        }
        rl_pms.leftMargin = X;

        // The card is attached here, with the margins just computed.
        addView(rl_view_bg, rl_pms);
    }

}
