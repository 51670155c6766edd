/*
 * Renders the header row of the VIP payment list from values stored in shared preferences rather
 * than from the entity, which carries no data. Each bind rereads the user code, name, phone and
 * avatar URL, so the header shows whatever was saved when the row is bound. The name falls back to
 * the app name plus the user code, and the avatar is loaded through Glide.
 */
package com.ls2021.androidqushuiyin.util.entity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.adapter.multitype.ItemViewBinder;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.widgets.CircleImageView;

/**
 * 头部充值会员界面
 */
public class VipHeadViewBinder extends ItemViewBinder<VipHeadEntity, VipHeadViewBinder.ViewHolder> {
    SharedPreferencesSettings sps;

    @Override
    @NonNull
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.layout_vip_pay_header, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull VipHeadEntity item) {
        Context context = holder.itemView.getContext();

        sps = new SharedPreferencesSettings(context);
        String userCode = sps.getPreferenceValue("userCode", "");
        String userName = sps.getPreferenceValue("userName", "");
        String userUrl = sps.getPreferenceValue("userUrl", "");
        if (userName.equals("null") || userName == null || TextUtils.isEmpty(userName)) {
            userName = "";
        }
        // With no stored name, the nickname becomes the app name followed by the code, e.g. code
        // "1024" shows the app name then 1024.
        if (TextUtils.isEmpty(userName)) {
            holder.tv_nick.setText(context.getResources().getString(R.string.app_name) + userCode);
        } else {
            holder.tv_nick.setText(userName);
        }
        // The hint line shows the stored phone, or nothing when none is saved.
        holder.tv_vip_hint.setText(sps.getPreferenceValue("userPhone", ""));

        //进行头像的展示
        try {
            // centerCrop fills the circular view, the error drawable is shown when the load fails,
            // and ALL caches both source and transformed images on disk.
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .error(R.mipmap.icd_mine_head)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(context)
                    .load(userUrl)
                    .apply(options)
                    .into(holder.iv_avatar);
        } catch (Exception e) {
            // Any exception from building the request is printed and swallowed, so the text fields
            // set above stay bound.
            e.printStackTrace();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView iv_avatar;
        private TextView tv_nick, tv_vip_hint;

        ViewHolder(View itemView) {
            super(itemView);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_nick = itemView.findViewById(R.id.tv_nick);
            tv_vip_hint = itemView.findViewById(R.id.tv_vip_hint);
        }
    }
}
