/*
 * Renders one selectable membership plan per VipSpecsEntity. Binding fills in the price, double
 * the price, and either a per-day figure or lifetime wording. It paints the selected or plain
 * background from the entity's isSelected flag and forwards row taps to the listener set through
 * setItemClickListener. The binder does not change selection itself; the listener's owner must
 * update isSelected and rebind for the background to change.
 */
package com.ls2021.androidqushuiyin.util.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.adapter.multitype.ItemViewBinder;
import com.ls2021.androidqushuiyin.util.AmountUtil;

/**
 * VIP会员充值规格
 */
public class VipSpecViewBinder extends ItemViewBinder<VipSpecsEntity, VipSpecViewBinder.ViewHolder> {
    private onItemClickListener itemClickListener;

    @Override
    @NonNull
    protected ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View root = inflater.inflate(R.layout.item_vip_payment, parent, false);
        return new ViewHolder(root);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, @NonNull final VipSpecsEntity item) {
        Context context = holder.itemView.getContext();
// 会员价格，单位分
        holder.tv_pay_value.setText(AmountUtil.changeF2Y(context, String.valueOf(item.getSpecsMoney())));
        // The second price text is the plan money times two, e.g. 3000 becomes 6000 before
        // formatting.
        holder.tv_value_desc2.setText(AmountUtil.changeF2Y(context, String.valueOf(item.getSpecsMoney() * 2)));

        // Plans named as permanent or lifetime members (after trimming) show fixed lifetime text
        // and the discount badge. Every other plan shows a per-day price and hides the badge.
        if (!"永久会员".equals(item.getSpecsName().trim()) && !"终身会员".equals(item.getSpecsName().trim())) {
            // The per-day value is money divided by days before formatting, e.g. 3000 over 30 days
            // passes 100.
            holder.tv_value_desc1.setText("仅需" + AmountUtil.changeF2Y(context, String.valueOf(item.getSpecsMoney() / item.getSpecsDay())) + "元/天");
            holder.tv_discount.setVisibility(View.GONE);
        } else {
            holder.tv_value_desc1.setText("终身永久使用");
            holder.tv_discount.setVisibility(View.VISIBLE);
        }
        holder.tv_pay_title.setText(item.getSpecsName());

        // Both branches set a background, so a recycled holder does not keep the previous row's
        // look.
        if (item.isSelected) {
            holder.cs_pay.setBackgroundResource(R.drawable.shape_vip_payment_selected);
        } else {
            holder.cs_pay.setBackgroundResource(R.drawable.shape_vip_payment);
        }

        // The final item is captured, so a tap reports the plan bound to this row at its latest
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onupdate(item);
            }
        });

    }

    public onItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(onItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface onItemClickListener {
        void onupdate(VipSpecsEntity item);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_pay_value, tv_value_desc1, tv_discount, tv_pay_title, tv_value_desc2;
        private ConstraintLayout cs_pay;

        ViewHolder(View itemView) {
            super(itemView);
            tv_pay_value = itemView.findViewById(R.id.tv_pay_value);
            tv_value_desc1 = itemView.findViewById(R.id.tv_value_desc1);
            tv_pay_title = itemView.findViewById(R.id.tv_pay_title);
            tv_value_desc2 = itemView.findViewById(R.id.tv_value_desc2);
            cs_pay = itemView.findViewById(R.id.cs_pay);
            tv_discount = itemView.findViewById(R.id.tv_discount);
        }
    }
}
