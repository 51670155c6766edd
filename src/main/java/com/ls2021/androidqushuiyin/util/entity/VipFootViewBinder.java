/*
 * Renders the footer row of the VIP payment list. Binding makes the agreement text visible,
 * underlines it and wires a click that opens ProgressWebActivity with the membership-agreement
 * title and the URL held in ZZApplication.vipXieYi. The entity carries no data, so every footer
 * binds the same way.
 */
package com.ls2021.androidqushuiyin.util.entity;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.ProgressWebActivity;
import com.ls2021.androidqushuiyin.adapter.multitype.ItemViewBinder;

public class VipFootViewBinder extends ItemViewBinder<VipFootEntity, VipFootViewBinder.ViewHolder> {

    @Override
    @NonNull
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.layout_vip_pay_footer, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull VipFootEntity item) {
        // The context comes from the item view, so the click can start an activity without the
        // binder holding one.
        Context context = holder.itemView.getContext();
        holder.tv_agreement.setVisibility(View.VISIBLE);
        holder.tv_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The listener is replaced on every bind, so a recycled holder does not keep an older one.
        holder.tv_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
//协议
                ProgressWebActivity.start(context, "会员服务协议", ZZApplication.vipXieYi);
            }
        });

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_agreement;


        ViewHolder(View itemView) {
            super(itemView);
            tv_agreement = itemView.findViewById(R.id.tv_agreement);
        }
    }
}
