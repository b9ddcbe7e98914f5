/*
 * Shows a purchase prompt for one JSON item and starts PurchaseTechniqueActivity for either that
 * item's product id or the shared purchase-all product id. The two-argument constructor has to run
 * before the dialog is built, because it sets mItem and also the static caller fragment and
 * purchase-all id that every instance shares. onCreateDialog chooses between two layouts,
 * depending on whether the item has a "PurchasedAll" key. When the activity returns, a success
 * updates the purchase JSON through AppConfig and puts a top-level or nested adapter on the caller
 * fragment. A failure rebuilds the top-level list, and both outcomes then dismiss the dialog.
 */
package ws.handcrafted.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ws.handcrafted.AppConfig;
import ws.handcrafted.Resource;
import ws.handcrafted.activities.billing.PurchaseTechniqueActivity;
import ws.handcrafted.adapters.NestedTechniquesArrayAdapter;
import ws.handcrafted.adapters.TechniquesArrayAdapter;
import ws.handcrafted.util.Log;
import ws.handcrafted.util.billing.Navigator;

/**
 * Dialog that offers buying the tapped item or everything at once. It launches
 * PurchaseTechniqueActivity with request code Navigator.REQUEST_PURCHASE_TECHNIQUE, and on the
 * result it rebuilds the caller fragment's list adapter.
 */
public class PurchaseDialog extends DialogFragment {

    /**
     * Product id of the purchase-all product, read from the "Icon" value of AppConfig's
     * purchase-all item. Because it is static, every dialog uses the value set by the most recent
     * two-argument constructor, and a failed lookup leaves the earlier value in place.
     */
    private static String mPurchaseAllProductId;

    /**
     * Item whose purchase is offered. After a successful purchase-all, dealWithSuccessfulPurchase
     * replaces it with AppConfig's purchase-all item.
     */
    private JSONObject mItem;

    private String requestId;

    /**
     * Set only by the no-argument constructor, so it points to the last instance built that way.
     */
    public static PurchaseDialog thisInstance;

    /**
     * Static and shared by all instances. The result handlers replace this fragment's list adapter
     * and use its activity for AppConfig calls.
     */
    public static ListFragment mCallerFragment;

    /**
     * Becomes true when the purchase-all button is tapped, or as soon as the purchase-all layout
     * is built. On success it decides whether the top-level list or the item's nested list is
     * shown.
     */
    private boolean mPurchaseAll = false;

    public PurchaseDialog() {
        thisInstance = this;
    }

    /**
     * Needs callerFragment to be attached, since its activity is passed to AppConfig to look up
     * the purchase-all item. An IOException or JSONException is only printed, and
     * mPurchaseAllProductId keeps whatever value it had.
     */
    public PurchaseDialog(JSONObject item, ListFragment callerFragment) {
        mItem = item;
        mCallerFragment = callerFragment;
        try {
            mPurchaseAllProductId = AppConfig.getInstance().getPurchaseAllTechnique(mCallerFragment.getActivity(), null).getString("Icon");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the static thisInstance rather than this, so the result can be a different dialog
     * from the one it is called on.
     */
    public PurchaseDialog getThisInstance() {
        return thisInstance;
    }

    public ListFragment getListFragment() {
        return mCallerFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Items marked PurchasedAll get the
        //purchase-all prompt
        if(hasPurchasedAll()) {
            return purchaseAllItems();
        } else {
            return purchaseSingleItem();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the product id from "Icon" and the prompt image's drawable name from
     * "PrePurchaseIcon". If either key is missing, the JSONException is printed and that value
     * stays null.
     */
    public Dialog purchaseSingleItem() {
        View view = getActivity().getLayoutInflater().inflate(Resource.layout(getActivity(), "dialog_purchase_prompt"), null);

        final ImageView headerView = (ImageView) view.findViewById(Resource.id(getActivity(), "header_imageView"));

        String tempPurchasedId = null;

        String prePurchaseIcon = null;

        try {
            tempPurchasedId = mItem.getString("Icon");
            prePurchaseIcon = mItem.getString("PrePurchaseIcon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ImageView moduleView = (ImageView) view.findViewById(Resource.id(getActivity(), "prompt_purchase_one"));

        moduleView.setImageResource(Resource.drawable(getActivity(), prePurchaseIcon));

        final ImageView purchaseAllView = (ImageView) view.findViewById(Resource.id(getActivity(), "prompt_purchase_all"));

        // Runs before every draw pass, because it is never removed. Each time, it scales both
        // prompt images to the header's measured width, and returning true lets the draw go ahead.
        headerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override
            public boolean onPreDraw() {
                int headerWidth = headerView.getMeasuredWidth();

                AppConfig.getInstance().scaleImage(moduleView, headerWidth);
                AppConfig.getInstance().scaleImage(purchaseAllView, headerWidth);

                return true;
            }
        });

        // A final copy is needed because the anonymous click listeners below capture it.
        final String purchaseId = tempPurchasedId;

        view.findViewById(Resource.id(getActivity(), "prompt_purchase_one")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("===============> Purchase One Tech. PurchaseId:" + purchaseId);
                initiateIAP(purchaseId);
            }
        });

        view.findViewById(Resource.id(getActivity(), "prompt_purchase_all")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("===============> Purchase All Tech. PurchaseId:" + purchaseId);
                // Set before the purchase starts, so that onActivityResult later takes the
                // purchase-all path.
                mPurchaseAll = true;
                // Buys the shared purchase-all product, not the tapped item; purchaseId is used
                // only in the log line above.
                initiateIAP(mPurchaseAllProductId);
            }
        });

        view.findViewById(Resource.id(getActivity(), "prompt_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * Builds the purchase-all-only prompt for items that have "PurchasedAll". Its only purchase
     * button buys the shared purchase-all product.
     */
    private Dialog purchaseAllItems() {
        View view = getActivity().getLayoutInflater().inflate(Resource.layout(getActivity(), "dialog_purchase_all_prompt"), null);

        final ImageView headerView = (ImageView) view.findViewById(Resource.id(getActivity(), "header_imageView"));

        // Set straight away because no single-item option exists in this layout.
        mPurchaseAll = true;

        String tempPurchasedId = null;

        try {
            tempPurchasedId = mItem.getString("Icon");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String purchaseId = tempPurchasedId;

        final ImageView purchaseAllView = (ImageView) view.findViewById(Resource.id(getActivity(), "prompt_purchase_all"));

        // Same never-removed pre-draw scaling as in purchaseSingleItem, but only for the one
        // purchase-all image.
        headerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override
            public boolean onPreDraw() {
                int headerWidth = headerView.getMeasuredWidth();
                AppConfig.getInstance().scaleImage(purchaseAllView, headerWidth);

                return true;
            }
        });

        view.findViewById(Resource.id(getActivity(), "prompt_purchase_all")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("===============> Purchase All Tech. PurchaseId:" + purchaseId);
                initiateIAP(mPurchaseAllProductId);
            }
        });

        view.findViewById(Resource.id(getActivity(), "prompt_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * Overridable step between a button tap and launching the purchase. Here it always delegates
     * to the activity launch below.
     */
    protected void initiateIAP(String purchaseId) {
        initiateGooglePlayPurchase(purchaseId);
    }

    private void initiateGooglePlayPurchase(String purchaseId) {
        Intent intent = new Intent(getActivity(), PurchaseTechniqueActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("productID", purchaseId);
        intent.putExtras(bundle);
        // Started from this fragment, so the result is delivered to this dialog's onActivityResult
        // and not to the caller fragment's.
        startActivityForResult(intent, Navigator.REQUEST_PURCHASE_TECHNIQUE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code skips purchase handling, but the dialog is still dismissed below.
        if (Navigator.REQUEST_PURCHASE_TECHNIQUE == requestCode) {
            if(Activity.RESULT_OK == resultCode) {
                dealWithSuccessfulPurchase();
            } else {
                dealWithFailedPurchase();
            }
        }

        dismiss();
    }

    /**
     * With mPurchaseAll set, the purchase-all item from AppConfig replaces mItem, so that item is
     * the one marked purchased. An exception while updating or building the adapter is printed,
     * and the steps after it in that try are skipped.
     */
    protected void dealWithSuccessfulPurchase() {
        android.util.Log.d("BJJRoadmap", "====Technique purchase was successful");

        if(mPurchaseAll) {
            try {
                mItem = AppConfig.getInstance().getPurchaseAllTechnique(mCallerFragment.getActivity(), null);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            //Look up JSONObject and set it accordingly
            AppConfig.getInstance().updatePurchaseJSON(mCallerFragment.getActivity(), null, mItem);

            android.util.Log.d("BJJRoadmap", "Notify adapter about change!!");

            if (mPurchaseAll) {
                android.util.Log.d("---", "INSIDE TechniqueListFragment.dealWithSuccessfulPurchase - Building Top Tech Array");
                TechniquesArrayAdapter techniques = new TechniquesArrayAdapter(getActivity(), false);

                mCallerFragment.setListAdapter(techniques);

                getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                android.util.Log.d("---", "INSIDE TechniqueListFragment.dealWithSuccessfulPurchase - Building Nested Tech Array");
                // Needs mItem to contain a "NestedRows" array; otherwise getJSONArray throws and
                // the caller keeps its current adapter.
                NestedTechniquesArrayAdapter nestedTechniques = new NestedTechniquesArrayAdapter(getActivity(), false, mItem.getJSONArray("NestedRows"));

                mCallerFragment.setListAdapter(nestedTechniques);

                getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Purchase-all items are not recorded as the selected item; any other purchased item
        // becomes AppConfig's selected JSON item.
        if(!mItem.has("PurchasedAll")) {
            View parent = mCallerFragment.getView().getRootView();
            View detailView = parent.findViewById(Resource.id(getActivity(), "main_detailFragmentContainer"));

            AppConfig.getInstance().setSelectedJsonItem(mItem);
        }
    }

    /**
     * Puts the top-level, non-favorites list back on the caller and turns the up arrow on. If
     * building the adapter throws, techniques is still null when it is passed to setListAdapter.
     */
    private void dealWithFailedPurchase() {
        android.util.Log.e("", "Technique purchase failed");

        android.util.Log.d("---", "INSIDE TechniqueListFragment.dealWithSuccessfulPurchase - Building Top Tech Array");
        TechniquesArrayAdapter techniques = null;
        try {
            techniques = new TechniquesArrayAdapter(getActivity(), false);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        mCallerFragment.setListAdapter(techniques);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private boolean hasPurchasedAll() {
        return mItem.has("PurchasedAll");
    }
}
