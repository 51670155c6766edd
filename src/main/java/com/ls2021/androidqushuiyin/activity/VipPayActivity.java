/*
 * Runs a membership purchase screen. It loads plan specs into a one-column list, then loads the
 * available payment ways, then on a payment tap creates an order and opens PayWebActivity with the
 * order's payment string, and later asks for that order's state. Each step is an integer request
 * code: doInBackground picks the action call for a code and onSuccess parses the JSON reply under
 * the same code, so both must agree. The steps run in a set order: 53 after a 600 ms delay, 56
 * from 53's success, 57 from a tap, and 64 from a callback on PayWebActivity. The selected spec,
 * the selected pay way and out_trade_no carry state from one step to the next.
 */
package com.ls2021.androidqushuiyin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.adapter.multitype.MultiTypeAdapter;
import com.ls2021.androidqushuiyin.adapter.multitype.OnLoadMoreListener;
import com.ls2021.androidqushuiyin.util.CommonUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.StatusBarUtil;
import com.ls2021.androidqushuiyin.util.entity.LoadingBean;
import com.ls2021.androidqushuiyin.util.entity.LoadingEndBean;
import com.ls2021.androidqushuiyin.util.entity.LoadingEndViewBinder;
import com.ls2021.androidqushuiyin.util.entity.LoadingViewBinder;
import com.ls2021.androidqushuiyin.util.entity.VipFootEntity;
import com.ls2021.androidqushuiyin.util.entity.VipFootViewBinder;
import com.ls2021.androidqushuiyin.util.entity.VipHeadEntity;
import com.ls2021.androidqushuiyin.util.entity.VipHeadViewBinder;
import com.ls2021.androidqushuiyin.util.entity.VipPayWayEntity;
import com.ls2021.androidqushuiyin.util.entity.VipSpecViewBinder;
import com.ls2021.androidqushuiyin.util.entity.VipSpecsEntity;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.DialogMaker;
import com.ls2021.androidqushuiyin.widgets.RecyclerViewNoBugGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipPayActivity extends BaseActivity implements View.OnClickListener {
    protected RecyclerView recyclerView;
    protected boolean canLoadMore = false;
    protected boolean isLoadingData = false;
    /**
     * Backs the adapter and the span lookup at the same time. A successful 53 reply appends, in
     * order, one head item, one item per spec and one foot item. The list is appended to and never
     * cleared in this class.
     */
    List<Object> items = new ArrayList<>();
    protected MultiTypeAdapter adapter;
    private ImageView iv_back;
    private int page = 1;
    private int pagesize = 1000;
    /**
     * Set to the first spec when specs load and replaced when a spec row is tapped. Its id is sent
     * when the order is created.
     */
    private VipSpecsEntity selectedVipSpecsEntity;
    /**
     * Built from the pay-type entry with payType 2. The entity with payType 1 is kept in
     * wchatVipPayWayEntity.
     */
    private VipPayWayEntity aliVipPayWayEntity;
    private VipPayWayEntity wchatVipPayWayEntity;
    /**
     * Copied from the Alipay or WeChat entity when that row is tapped. Its configId picks the
     * order flow in the 57 branch, and its payType picks the type extra sent to PayWebActivity.
     */
    private VipPayWayEntity selectedVipPayWayEntity;
    /**
     * Hidden when the pay-type reply has an empty data array, and shown otherwise.
     */
    private View ll_pay,ll_wechat, ll_alipay;
    /**
     * With one column and every span lookup returning this value, the grid lays items out as a
     * vertical list.
     */
    private final static int SPAN_COUNT = 1;
    private SharedPreferencesSettings sps;
    /**
     * Filled from the order-creation reply and sent by the status query (64). If the reply has
     * both keys, orderLsh wins because it is read second.
     */
    private String out_trade_no;
    /**
     * Passed as the last argument to startPay.
     */
    private String returnUrl = "http://www.paydemo.example";

    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought forward and any
     * activities above it are removed, instead of a second copy being created.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, VipPayActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_payment);
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
        ZZApplication.getInstance().addActivity(this);
        StatusBarCompat.translucentStatusBar(this);
        StatusBarUtil.setMargin(this, findViewById(R.id.iv_back));
        sps =  new SharedPreferencesSettings(this);
        initView();
    }

    private void initView() {
        ll_pay =  findViewById(R.id.ll_pay);
        ll_wechat =  findViewById(R.id.ll_wechat);
        ll_alipay = findViewById(R.id.ll_alipay);
        ll_wechat.setOnClickListener(this);
        ll_alipay.setOnClickListener(this);

        recyclerView = findViewById(R.id.recyclerview_payment);

        recyclerView.setHasFixedSize(true);
        adapter = new MultiTypeAdapter();
        VipSpecViewBinder vipSpecViewBinder = new VipSpecViewBinder();
        VipHeadViewBinder vipHeadViewBinder = new VipHeadViewBinder();
        VipFootViewBinder vipFootViewBinder = new VipFootViewBinder();
        // Each class that onSuccess or the click handler places in items has a view binder
        // registered here.
        adapter.register(VipHeadEntity.class, vipHeadViewBinder );
        adapter.register(VipFootEntity.class, vipFootViewBinder );
        adapter.register(VipSpecsEntity.class, vipSpecViewBinder);
        adapter.register(LoadingBean.class, new LoadingViewBinder());
        adapter.register(LoadingEndBean.class, new LoadingEndViewBinder());

        // Marks only the spec whose id matches the tapped one as selected. For example, with specs
        // of id 7 and 9, tapping 9 sets 9 to selected and 7 to not selected.
        vipSpecViewBinder.setItemClickListener(new VipSpecViewBinder.onItemClickListener() {
            @Override
            public void onupdate(VipSpecsEntity spec) {
                selectedVipSpecsEntity = spec;
                for(Object item: items){
                    if (item instanceof VipSpecsEntity) {
                        VipSpecsEntity vipSpec = (VipSpecsEntity)item;
                        if(vipSpec.getId() == spec.getId()){
                            vipSpec.setSelected(true);
                        }else{
                            vipSpec.setSelected(false);
                        }
                    }
                }
                // Passing the same list again and notifying a full change rebinds every row, so
                // the check marks are redrawn.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        });

        RecyclerViewNoBugGridLayoutManager layoutManager = new RecyclerViewNoBugGridLayoutManager(this, SPAN_COUNT);
        // Every branch returns SPAN_COUNT, so each item fills the single column. Any one type's
        // width can be changed in its own branch.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // The position always indexes items, because the adapter was given this same list.
                Object item = items.get(position);
                if (item instanceof LoadingBean) {
                    return SPAN_COUNT;
                } else if (item instanceof LoadingEndBean) {
                    return SPAN_COUNT;
                } else if (item instanceof VipHeadEntity) {
                    return SPAN_COUNT;
                } else if (item instanceof VipFootEntity) {
                    return SPAN_COUNT;
                } else if (item instanceof VipSpecsEntity) {
                    return SPAN_COUNT;
                } else {
                    return SPAN_COUNT;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The body is empty, so scrolling to the end starts no further request, and all specs come
        // from the one 53 reply.
        recyclerView.addOnScrollListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            }
        });
        // The flag is still false on the first build, so the delayed load runs. It is set to true
        // only after the request is made.
        if (!isLoadingData) {
            // The Handler is created in onCreate, so the runnable runs on the main thread 600 ms
            // later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    page = 1;
                    // This dialog stays up through 53 and the chained 56 request, and the 56
                    // branch of onSuccess closes it.
                    DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                    request(53);
                    isLoadingData = true;
                }
            }, 600);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_wechat:
                // Takes the entity built from the payType 1 entry of the 56 reply.
                selectedVipPayWayEntity = wchatVipPayWayEntity;
                DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                // The order uses the currently selected spec and pay way.
                request(57);
                break;
            case R.id.ll_alipay:
                selectedVipPayWayEntity = aliVipPayWayEntity;
                DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                request(57);
                break;
        }
    }

    // 53: specs, 56: pay types, 57: create order, 64: order status
    public Object doInBackground(int requstCode,String id){
        // Returns the raw reply, which onSuccess casts to String. For 53 and 56, an HttpException
        // is printed and the method falls through to return null.
        if (requstCode == 53) {
            try {
                return action.getPaySpecs();
            } catch (HttpException e) {
                e.printStackTrace();
            }
        } else if (requstCode == 64) {
            // Uses out_trade_no from the latest order-creation reply, so an order must have been
            // created first.
            return action.queryOrder(out_trade_no);
        } else if(requstCode == 56){
            try {
                return action.getPayTypeList();
            } catch (HttpException e) {
                e.printStackTrace();
            }
        }else if(requstCode == 57){
            // Both ids are turned into decimal strings. For example, spec id 12 and configId 5 are
            // sent as "12" and "5".
            return action.startPay(selectedVipSpecsEntity.getId()+"", selectedVipPayWayEntity.getConfigId()+"", "充值会员", returnUrl);
        }

        // Unknown codes and caught exceptions return null, and onSuccess ignores a null result.
        return  null;
    }

    public void onSuccess(int requstCode,Object result){
        if(result != null) {
            String resultStr = (String)result;
            if(requstCode == 53){
                try {
                    JSONObject obj = new JSONObject(resultStr);
                    // The code is compared as a string. A reply with no code fails the check and
                    // shows its message in a toast.
                    if("200".equals(obj.optString("code"))) {
                        VipHeadEntity vipHeadEntity =  new VipHeadEntity();
                        items.add(vipHeadEntity);
                        // This inner try means a bad spec entry stops the loop but keeps the specs
                        // read before it. The foot item is still added and 56 is still requested.
                        try {
                            JSONArray jsonArray = obj.getJSONArray("data");
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                // getInt and getString throw when a key is missing, and the inner
                                // catch handles that.
                                int id = jsonObj.getInt("id");
                                String specsName = jsonObj.getString("specsName");
                                int specsMoney = jsonObj.getInt("specsMoney");
                                String createTime = jsonObj.getString("createTime");
                                int isEnable = jsonObj.getInt("isEnable");
                                String apkNo = jsonObj.getString("apkNo");
                                int specsDay = jsonObj.getInt("specsDay");

                                VipSpecsEntity vipSpecsEntity = new VipSpecsEntity();
                                vipSpecsEntity.setId(id);
                                vipSpecsEntity.setSpecsName(specsName);
                                vipSpecsEntity.setSpecsMoney(specsMoney);
                                vipSpecsEntity.setCreateTime(createTime);
                                // Only the value 1 enables the spec, and any other number disables
                                // it.
                                if(1==isEnable) {
                                    vipSpecsEntity.setEnable(true);
                                }else{
                                    vipSpecsEntity.setEnable(false);
                                }
                                vipSpecsEntity.setApkNo(apkNo);
                                vipSpecsEntity.setSpecsDay(specsDay);
                                // The first spec is preselected, so an order can be created
                                // without any tap on a spec.
                                if(i ==0){
                                    vipSpecsEntity.setSelected(true);
                                    selectedVipSpecsEntity = vipSpecsEntity;
                                }else{
                                    vipSpecsEntity.setSelected(false);
                                }
                                items.add(vipSpecsEntity);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        VipFootEntity vipFootEntity = new VipFootEntity();
                        items.add(vipFootEntity);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();

                        // Pay ways load only after specs are shown, and the progress dialog from
                        // the delayed load stays open until that reply.
                        request(56);
                    }else{
                        Toast.makeText(this,obj.optString("message"), Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }  else if(requstCode == 64) {
                // Closes the dialog opened by payStatusQuery before the status request.
                DialogMaker.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(resultStr);
                    String code = json.getString("code");
                    if (code.equals("200")) {
                        JSONObject dataObj = json.getJSONObject("data");
                        String payState = dataObj.getString("payState");
                            CommonUtil cu = new CommonUtil();
                            // Any payState other than "2" shows the unpaid dialog. A paid order
                            // also stores "1" under vipState in the shared preferences.
                            if("2".equals(payState)){//支付成功
                                sps.setPreferenceValue("vipState", "1");
                                cu.showNormalDialog("订单支付完成", this);
                            }else{
                                cu.showNormalDialog("订单未支付", this);
                            }
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(requstCode == 56){
                DialogMaker.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(resultStr);
                    String code = json.getString("code");
                    if (code.equals("200")) {
                        JSONArray arr = json.getJSONArray("data");
                        if(arr.length() == 0){
                            ll_pay.setVisibility(View.GONE);//没有可用的支付方式，隐藏支付区域
                        }else{
                           // The Alipay and WeChat rows are only ever made visible here, so a row
                           // with no matching entry keeps the visibility set by the layout.
                           ll_pay.setVisibility(View.VISIBLE);
                           for(int i=0;i<arr.length();i++){
                                JSONObject jsonObj = arr.getJSONObject(i);
                                int configId = jsonObj.getInt("configId");
                                String configName = jsonObj.getString("configName");
                                int payType = jsonObj.getInt("payType");
                                int payScene = jsonObj.getInt("payScene");
                                // A new entity is made for each matching entry, so if two entries
                                // share a payType the later one wins. Entries with any other
                                // payType are skipped.
                                if(payType == 2){
                                    ll_alipay.setVisibility(View.VISIBLE);
                                    aliVipPayWayEntity =  new VipPayWayEntity();
                                    aliVipPayWayEntity.setConfigId(configId);
                                    aliVipPayWayEntity.setConfigName(configName);
                                    aliVipPayWayEntity.setPayType(payType);
                                    aliVipPayWayEntity.setPayScene(payScene);
                                }
                               if(payType == 1){
                                   ll_wechat.setVisibility(View.VISIBLE);
                                   wchatVipPayWayEntity =  new VipPayWayEntity();
                                   wchatVipPayWayEntity.setConfigId(configId);
                                   wchatVipPayWayEntity.setConfigName(configName);
                                   wchatVipPayWayEntity.setPayType(payType);
                                   wchatVipPayWayEntity.setPayScene(payScene);
                               }
                            }
                        }

                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(requstCode == 57) {
                DialogMaker.dismissProgressDialog();
                try {
                    JSONObject json = new JSONObject(resultStr);
                    String code = json.getString("code");
                    if (code.equals("200")) {
                        //START PAY
                        int configId = selectedVipPayWayEntity.getConfigId();
                        Log.e("xxx" ,"configId==>"+configId);
                        if(configId == 1 || configId == 2){
                            //wap ali/wechat pay
                            JSONObject dataObj = json.getJSONObject("data");
                            // If neither key is present, out_trade_no keeps the value from an
                            // earlier order.
                            if(dataObj.has("out_trade_no")) {
                                out_trade_no = dataObj.getString("out_trade_no");
                            }
                            if(dataObj.has("orderLsh")) {
                                out_trade_no = dataObj.getString("orderLsh");
                            }
                            // The payment string is passed as the url extra, and the payType picks
                            // the AliPay or WeiXin type extra.
                            String ordersign = dataObj.getString("ordersign");
                            if(selectedVipPayWayEntity.getPayType() == 2) {
                                Log.e("xxx" ,"selectedVipPayWayEntity.getPayType()==>"+selectedVipPayWayEntity.getPayType());
                                Intent intent = new Intent(this, PayWebActivity.class);
                                intent.putExtra("url", ordersign);
                                intent.putExtra("title", "wap");
                                intent.putExtra("type", "AliPay");
                                this.startActivity(intent);
                                //查询支付结果
                                PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                    public void payStatusQuery() {
                                        DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                                        request(64);
                                    }
                                });
                            }else{
                                Log.e("xxx" ,"selectedVipPayWayEntity.getPayType()2==>"+selectedVipPayWayEntity.getPayType());
                                Intent intent = new Intent(this, PayWebActivity.class);
                                intent.putExtra("url", ordersign);
                                intent.putExtra("title", "wap");
                                intent.putExtra("type", "WeiXin");
                                this.startActivity(intent);
                                // Same as the Alipay case except for the WeiXin type extra. Any
                                // payType other than 2 ends up here.
                                PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                    public void payStatusQuery() {
                                        DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                                        request(64);
                                    }
                                });
                            }
                        }else if(configId == 5 || configId == 6){
                            //app ali/wechat pay
                            JSONObject dataObj = json.getJSONObject("data");
                            if(dataObj.has("out_trade_no")) {
                                out_trade_no = dataObj.getString("out_trade_no");
                            }
                            if(dataObj.has("orderLsh")) {
                                out_trade_no = dataObj.getString("orderLsh");
                            }
                            String ordersign = dataObj.getString("ordersign");
                            if(selectedVipPayWayEntity.getPayType() == 2) {
                                // The app flow differs from the wap flow only in the title extra,
                                // which is app instead of wap.
                                Intent intent = new Intent(this, PayWebActivity.class);
                                intent.putExtra("url", ordersign);
                                intent.putExtra("title", "app");
                                intent.putExtra("type", "AliPay");
                                this.startActivity(intent);
                                PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                    public void payStatusQuery() {
                                        DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                                        request(64);
                                    }
                                });
                            }else{
                                Intent intent = new Intent(this, PayWebActivity.class);
                                intent.putExtra("url", ordersign);
                                intent.putExtra("title", "app");
                                intent.putExtra("type", "WeiXin");
                                this.startActivity(intent);
                                PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                    public void payStatusQuery() {
                                        DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                                        request(64);
                                    }
                                });
                            }
                        }else if(configId == 3){
                            // This flow reads url instead of ordersign and always sends the AliPay
                            // type, whatever the payType.
                            JSONObject dataObj = json.getJSONObject("data");
                            if(dataObj.has("out_trade_no")) {
                                out_trade_no = dataObj.getString("out_trade_no");
                            }
                            if(dataObj.has("orderLsh")) {
                                out_trade_no = dataObj.getString("orderLsh");
                            }
                            String url = dataObj.getString("url");
                            Intent intent = new Intent(this, PayWebActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "test");
                            intent.putExtra("type", "AliPay");
                            this.startActivity(intent);
                            PayWebActivity.setOnItemClickListener(new PayWebActivity.OnItemClickListener() {
                                public void payStatusQuery() {
                                    DialogMaker.showProgressDialog(VipPayActivity.this,getString(R.string.text_load));
                                    request(64);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(this, json.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onFailure(int requstCode,int errCode,Object result){
        // For any request code, a failure only closes the progress dialog, with no message shown.
        // isLoadingData stays true.
        DialogMaker.dismissProgressDialog();
    }
}
