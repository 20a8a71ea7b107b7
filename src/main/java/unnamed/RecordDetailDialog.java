/*
 * Shows a dialog of swipeable detail pages for an array of records, one record per page.
 * newInstance stores the array, the start index, the edit flag and the callback in static fields.
 * The adapter and every page read those fields, so a second newInstance call changes them for an
 * open dialog as well. The adapter reports 1000 times the record count and starts in the middle,
 * so swiping wraps around the records through a modulo. Each page shows one record's fields, photo
 * and sync state. Its buttons set RecordFragment.pendingRecordKey and either start another
 * activity or confirm and act through DatabaseManager, then dismiss the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaldavel.android.BudgetManagementActivity;
import com.jaldavel.android.CameraButton;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.TouchImageView;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.split.SplitViewActivity;

import java.io.File;

/**
 * The static state is set by newInstance and replaced by updateRecords. A dialog the framework
 * recreates through the no-arg constructor finds records still null if the process was restarted,
 * and then dismisses itself.
 */
public class RecordDetailDialog extends DialogFragment {

    /**
     * Shared by the dialog, its adapter and every page. The adapter's count and its index mapping
     * are both derived from this array's length.
     */
    private static Record[] records;
    /**
     * Index into records of the page shown first. updateRecords may lower it when the array
     * shrinks.
     */
    private static int position;
    /**
     * Read by every page: it gates the action buttons and chooses between loading a local photo
     * and loading a shared image URL.
     */
    private static boolean editable;
    /**
     * Told onOK after a forecast record is realized or a record is deleted.
     */
    private static AppUtils.ConfirmCallback listener;
    private ViewPager pager;

    /**
     * Values go into static fields rather than an arguments bundle, so they are not restored with
     * the fragment's saved state.
     */
    public static RecordDetailDialog newInstance(Record[] recordsArray, int position, boolean editable, AppUtils.ConfirmCallback listener) {
        RecordDetailDialog detailDialog = new RecordDetailDialog();
        records = recordsArray;
        RecordDetailDialog.position = position;
        RecordDetailDialog.editable = editable;
        RecordDetailDialog.listener = listener;
        return detailDialog;
    }

    /**
     * A public no-arg constructor lets the framework recreate the fragment. The dialog closes on
     * back or on an outside touch.
     */
    public RecordDetailDialog() {
        setCancelable(true);
    }

    /**
     * With no records, dialog mode is turned off before the super call, so DialogFragment skips
     * attaching the view to its dialog.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (records == null) {
            setShowsDialog(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The title feature has to be removed here, before the inflated layout becomes the dialog's
     * content window.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.record_detail_dialog, container, false);
    }

    /**
     * Dismisses at once if the static array was lost. Otherwise it builds the adapter and jumps to
     * the middle of the virtual range.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (records == null) {
            dismiss();
        } else {
            super.onViewCreated(view, savedInstanceState);
            pager = (ViewPager) view.findViewById(R.id.record_detail_dialog_view_pager);
            RecordDetailPagerAdapter adapter = new RecordDetailPagerAdapter(getChildFragmentManager(), this);
            pager.setAdapter(adapter);
            // Example: with 5 records the count is 5000, so the middle is 2500. Position 3 selects
            // item 2503, and 2503 % 5 = 3 maps back to record 3. The middle is always a multiple
            // of the length, so the mapping holds for any start index, with 500 rounds of swiping
            // in each direction.
            pager.setCurrentItem(adapter.getCount() / 2 + position, false);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any exception from showing is printed and swallowed, so the caller never sees a failed
        // show.
        try { super.show(manager, tag); } catch (Exception e) { e.printStackTrace(); }
    }

    public void updateRecords(Record[] recordsArray) {
        // An empty array only dismisses the dialog and leaves the stored array unchanged, which
        // keeps getCount from dropping to zero while pages are still live.
        int size = recordsArray.length;
        if (size == 0) this.dismiss();
        else {
            // A different length needs a fresh adapter, because the count and the virtual index
            // mapping change, and the position may map past the end. The position is clamped to
            // the new last index first. For example, position 4 with a new size of 3 becomes 2.
            if (size != records.length) {
                if (position > size - 1) position = --size;
                records = recordsArray;
                // The pager is looked up again from the dialog's own view before its adapter is
                // replaced.
                pager = (ViewPager) this.getView().findViewById(R.id.record_detail_dialog_view_pager);
                RecordDetailPagerAdapter adapter = new RecordDetailPagerAdapter(getChildFragmentManager(), this);
                pager.setAdapter(adapter);
                pager.setCurrentItem(adapter.getCount() / 2 + position, false);
            } else {
                // For the same size, existing pages stay put. notifyDataSetChanged
                // reaches getItemPosition, which only refreshes each page's photo and keeps its
                // position.
                records = recordsArray;
                // Reuses the adapter set in onViewCreated, so onViewCreated must have run before
                // this call.
                RecordDetailPagerAdapter adapter = (RecordDetailPagerAdapter) pager.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One page of the pager. Its record, index and count come from the arguments bundle, so they
     * survive recreation. The parent is injected by the adapter, and the edit flag and listener
     * come from the dialog's statics.
     */
    public static class RecordDetailPage extends Fragment {

        private Record record;
        private int position;
        private int recordCount;
        private RecordDetailDialog parent;
        private Button modifyButton;
        private ImageButton deleteButton;
        private ViewPager pager;

        /**
         * The record goes in through putSerializable, and a null record is allowed. bindDetails
         * shows that case as an empty placeholder page.
         */
        public static RecordDetailPage newInstance(Record record, int position, int recordCount) {
            Bundle args = new Bundle();
            args.putSerializable("ARG_SERIALIZABLE_RECORD", record);
            args.putInt("ARG_INT_CURRENT_POSITION", position);
            args.putInt("ARG_INT_RECORDS_LENGTH", recordCount);
            RecordDetailPage fragment = new RecordDetailPage();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            record = (Record) args.getSerializable("ARG_SERIALIZABLE_RECORD");
            position = args.getInt("ARG_INT_CURRENT_POSITION");
            recordCount = args.getInt("ARG_INT_RECORDS_LENGTH");
        }

        /**
         * The container handed in is the ViewPager that the adapter puts pages into. It is kept so
         * the previous and next buttons can move it.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            pager = (ViewPager) container;
            return inflater.inflate(R.layout.detail_file, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final DatabaseManager mgr = DatabaseManager.getInstance();
            // bindDetails runs first. The setEnabled calls below run after it, so they decide the
            // final enabled state of the modify, copy, split, realize and delete buttons.
            this.bindDetails(mgr, view, RecordDetailDialog.editable, position, recordCount);
            modifyButton = (Button) view.findViewById(R.id.modify_record);
            ImageButton nextButton = (ImageButton) view.findViewById(R.id.next);
            ImageButton previousButton = (ImageButton) view.findViewById(R.id.previous);

            this.modifyButton.setEnabled(RecordDetailDialog.editable && record != null);
            // Modify and copy follow the same path: set the record key in RecordFragment, start
            // AddNewRecordActivity with request code 15 and the record's type, then dismiss the
            // dialog. They differ only in pendingSync, which is false here and true for copy.
            modifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "modify record");
                    RecordFragment.pendingSync = false;
                    RecordFragment.pendingRecordKey = String.valueOf(record.getId());
                    Intent intent = new Intent(getActivity(), AddNewRecordActivity.class);
                    intent.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM", getRecordType());
                    getActivity().startActivityForResult(intent, 15);
                    parent.dismiss();
                }
            });

            final Button copyButton = (Button) view.findViewById(R.id.copy);
            copyButton.setEnabled(RecordDetailDialog.editable && record != null);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "copy record");
                    RecordFragment.pendingSync = true;
                    RecordFragment.pendingRecordKey = String.valueOf(record.getId());
                    Intent intent = new Intent(getActivity(), AddNewRecordActivity.class);
                    intent.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM", getRecordType());
                    getActivity().startActivityForResult(intent, 15);
                    parent.dismiss();
                }
            });

            final Button splitButton = (Button) view.findViewById(R.id.split);
            splitButton.setEnabled(RecordDetailDialog.editable && record != null);
            // Split passes no extras. The target activity gets the record only through
            // RecordFragment.pendingRecordKey, so that key must be set before the start.
            splitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "split record");
                    RecordFragment.pendingRecordKey = String.valueOf(record.getId());
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SplitViewActivity.class);
                    getActivity().startActivityForResult(intent, 15);
                    parent.dismiss();
                }
            });

            final Button realizeButton = (Button) view.findViewById(R.id.realize);
            realizeButton.setEnabled(RecordDetailDialog.editable && record != null);
            // Acts only when the record has a payment method. The message uses the method's update
            // date, falling back to its start date, together with the record's date.
            realizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title = getActivity().getString(R.string.realize);
                    if (record.getPaymentMethod() != null) {
                        RecordFragment.pendingRecordKey = String.valueOf(record.getId());
                        AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "realize record");
                        String name = record.getPaymentMethod().getUpdateDate();
                        if (null == name) name = record.getPaymentMethod().getStartDate();
                        String paymentName = MoneyUtils.formatDateString(name);
                        String date = MoneyUtils.formatDateString(record.getDate());
                        String msg = String.format(getActivity().getString(R.string.realize_msg), paymentName, date);
                        // On OK it realizes the record, sets MoneyUtils.defaultFlag, dismisses,
                        // then tells the dialog's listener. Cancel does nothing.
                        AppUtils.showConfirmDialog(getActivity(), title, msg, new AppUtils.ConfirmCallback() {
                            @Override
                            public void onOK() {
                                realizeRecord(record, mgr);
                                MoneyUtils.defaultFlag = true;
                                parent.dismiss();
                                listener.onOK();
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, 0);
                    }
                }
            });

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int currentPos = pager.getCurrentItem();
                    // Stops at virtual item 0, which is thousands of swipes from the middle start.
                    if (currentPos > 0) pager.setCurrentItem(currentPos - 1);
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The test compares this page's record index, which is always below
                    // recordCount, with the adapter count of 1000 times that, so it moves one item
                    // forward.
                    if (position < pager.getAdapter().getCount() - 1) pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            });

            deleteButton = (ImageButton) view.findViewById(R.id.delet_record);
            deleteButton.setEnabled(RecordDetailDialog.editable && record != null);
            // The key is set before confirmDelete, because confirmDelete deletes whichever id
            // RecordFragment.pendingRecordKey holds. On confirmation the key is set again, auto
            // sync runs if enabled, the listener is told and the dialog closes.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "delete record");
                    RecordFragment.pendingRecordKey = String.valueOf(record.getId());
                    confirmDelete(getActivity(), mgr, record, new AppUtils.ConfirmCallback() {
                        @Override
                        public void onOK() {
                            RecordFragment.pendingRecordKey = String.valueOf(record.getId());
                            AutoSyncHelper.syncIfEnabled(getActivity(), AutoSyncHelper.getGoogleAccount(getActivity()), DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                            listener.onOK();
                            parent.dismiss();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            });
        }

        /**
         * Any code other than the three known ones falls back to the expense type, so the add
         * screen always gets a type.
         */
        private AddNewRecordActivity.RecordType getRecordType() {
            int type = record.getType();
            AddNewRecordActivity.RecordType recordType;
            // record type codes: 10 income, 20 expense, 30 transfer
            switch (type) {
                case 10: recordType = AddNewRecordActivity.RecordType.INCOME; break;
                case 20: recordType = AddNewRecordActivity.RecordType.EXPEND; break;
                case 30: recordType = AddNewRecordActivity.RecordType.TRANSFER; break;
                default: recordType = AddNewRecordActivity.RecordType.EXPEND;
            }
            return recordType;
        }

        /**
         * The adapter sets this in both getItem and instantiateItem. The second covers pages it
         * hands back from its own list without calling getItem. The button handlers need it to
         * dismiss the dialog.
         */
        public void setParent(RecordDetailDialog parentDialog) {
            this.parent = parentDialog;
        }

        /**
         * Shows a confirmation and, on OK, deletes the record, fixes linked records, removes the
         * photo entry and resets flags. The caller must set RecordFragment.pendingRecordKey to the
         * record's id first.
         */
        public static void confirmDelete(final Context context, final DatabaseManager manager, final Record record, final AppUtils.ConfirmCallback callback) {
            AppUtils.showConfirmDialog(context, null, context.getResources().getText(R.string.mainView_confirm_delete).toString(), new AppUtils.ConfirmCallback() {
                @Override
                public void onOK() {
                    // The key is parsed with Integer.valueOf, so a key that is null or not numeric
                    // throws here instead of deleting anything.
                    manager.deleteRecord(Integer.valueOf(RecordFragment.pendingRecordKey));
                    // An expense with a non-zero type code points at a linked record. That record
                    // is kept, with its link cleared to 0.
                    if (record.getType() == 20 && record.getTypeCode() != 0) {
                        Record rcd = manager.getRecord(record.getTypeCode());
                        if (rcd != null) {
                            rcd.setTypeCode(0);
                            manager.updateRecord(rcd);
                        }
                    }
                    // For a transfer the type code points at its paired record, and that record is
                    // deleted along with it.
                    if (record.getType() == 30 && record.getTypeCode() != 0) {
                        manager.deleteRecord(record.getTypeCode());
                    }

                    CameraButton.removePhotoRecord(record.getAccountRef(), record.getReceiptRef());
                    // A periodic record (non-zero period id) asks a second, periodic question, and the
                    // caller's callback runs once it is answered. Otherwise it runs right away.
                    if (record.getAccountId() != 0) {
                        deletePeriodic(context, manager, record.getAccountId(), record.getType(), callback);
                    } else {
                        callback.onOK();
                    }
                    // These steps run right after deletePeriodic has shown its dialog, without
                    // waiting for its answer. In the non-periodic branch they run after
                    // callback.onOK.
                    MoneyUtils.defaultFlag = true;
                    MoneyUtils.enabledFlag = true;
                    BudgetManagementActivity.resetAlertState(context, record.getCategoryName());
                }

                @Override
                public void onCancel() {
                }
            });
        }

        /**
         * Fills the page layout from the record. A null record gives an empty placeholder with
         * every action disabled. Otherwise it sets status icons, labels, amount, photo and button
         * visibility by record type and id.
         */
        private void bindDetails(final DatabaseManager manager, View view, boolean editable, int position, int recordCount) {
            Context context = getActivity();
            Button copyButton = (Button) view.findViewById(R.id.copy);
            Button splitButton = (Button) view.findViewById(R.id.split);
            Button realizeButton = (Button) view.findViewById(R.id.realize);
            Button modifyRecordButton = (Button) view.findViewById(R.id.modify_record);
            ImageButton deleteRecordButton = (ImageButton) view.findViewById(R.id.delet_record);

            TextView title = (TextView) view.findViewById(R.id.title_text);
            TextView detailDate = (TextView) view.findViewById(R.id.detail_date);
            TextView detailAmount = (TextView) view.findViewById(R.id.detail_amount);
            TextView detailCategory = (TextView) view.findViewById(R.id.detail_category);
            TextView detailPayment = (TextView) view.findViewById(R.id.detail_payment);
            TextView detailProject = (TextView) view.findViewById(R.id.detail_project);
            TextView detailPayee = (TextView) view.findViewById(R.id.detail_payee);
            TextView detailPeriod = (TextView) view.findViewById(R.id.detail_period);
            TextView detailRemark = (TextView) view.findViewById(R.id.detail_remark);
            TextView detailPayeePayer = (TextView) view.findViewById(R.id.title_payee);

            String fileString = context.getResources().getText(R.string.mainView_contextMenu_detail).toString();
            // Example: position 2 of 5 records shows the detail label followed by "3/5", because
            // the index is zero-based.
            title.setText(fileString + " － " + (position + 1) + "/" + recordCount);

            if (record == null) {
                final BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.loading);
                drawable.setAntiAlias(true);
                ImageView detailPhoto = (ImageView) view.findViewById(R.id.detail_photo);
                detailPhoto.setImageDrawable(drawable);

                detailDate.setText("");
                detailAmount.setText("");
                detailCategory.setText("");
                detailPayment.setText("");
                detailProject.setText("");
                detailPayee.setText("");
                detailPeriod.setText("");
                detailRemark.setText("");

                modifyRecordButton.setEnabled(false);
                deleteRecordButton.setEnabled(false);
                copyButton.setEnabled(false);
                splitButton.setEnabled(false);
                realizeButton.setEnabled(false);
            } else {
                ImageView imageViewAccount = (ImageView) view.findViewById(R.id.detail_image_no_account);
                ImageView imageViewBudget = (ImageView) view.findViewById(R.id.detail_image_no_budget);
                // The account icon shows only when isUnderLimit is false. The budget icon shows
                // only for an expense (20) whose isEven is false.
                if (record.isUnderLimit()) {
                    imageViewAccount.setVisibility(View.GONE);
                } else {
                    imageViewAccount.setVisibility(View.VISIBLE);
                }
                if (!record.isEven() && record.getType() == 20) {
                    imageViewBudget.setVisibility(View.VISIBLE);
                } else {
                    imageViewBudget.setVisibility(View.GONE);
                }
                // The label over the payee field depends on type: payee for 20, payer for 10 and
                // fee for 30. Any other code keeps the layout's text.
                if (record.getType() == 20) {
                    detailPayeePayer.setText(context.getResources().getText(R.string.payee));
                }
                if (record.getType() == 10) {
                    detailPayeePayer.setText(context.getResources().getText(R.string.payer));
                }
                if (record.getType() == 30) {
                    detailPayeePayer.setText(context.getResources().getText(R.string.fee));
                }
                loadPhoto(context, view);

                detailDate.setText(record.getDateWithTimeInline(context.getResources().getStringArray(R.array.week_day)));
                String amountString = record.getCurrencyName() + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), record.getAmount());
                String currency = MoneyUtils.getCurrencyCode(manager.getDatabase());
                // When the record's currency differs from the main currency, a second line gives
                // the amount converted to the main currency with that currency's symbol.
                if (!record.getCurrencyCode().equals(currency)) {
                    amountString += "\n" + MoneyUtils.currencySymbol(currency) + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), record.getAmountToMain());
                }
                detailAmount.setText(amountString);
                detailCategory.setText(record.getCategoryPath());
                detailPayment.setText(record.getPaymentLabel());
                detailPeriod.setText(record.resolvePaymentName(context, context.getResources().getText(R.string.once).toString()));
                detailRemark.setText(record.getRemark());
                if (record.getReference() != null) {
                    detailProject.setText(record.getReference());
                }
                // For a transfer, the payee field shows the paired record's amount in its
                // currency. The lookup result is used only when the type code is non-zero.
                if (record.getType() == 30) {
                    Record payee = manager.getRecord(record.getTypeCode());
                    if (record.getTypeCode() != 0 && payee != null) {
                        detailPayee.setText(MoneyUtils.currencySymbol(payee.getCurrencyCode()) + " " + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), payee.getAmount()));
                    } else {
                        detailPayee.setText("");
                    }
                } else {
                    if (record.getExtra() != null) {
                        detailPayee.setText(record.getExtra());
                    } else {
                        detailPayee.setText("");
                    }
                }

                boolean forecastRecord = false;

                // Id 0 marks a forecast record that is not yet stored. Such a page shows only
                // realize, and transfers never show split.
                if (record.getId() == 0) {
                    forecastRecord = true;
                    modifyRecordButton.setVisibility(View.GONE);
                    copyButton.setVisibility(View.GONE);
                    splitButton.setVisibility(View.GONE);
                    deleteRecordButton.setVisibility(View.GONE);
                    realizeButton.setVisibility(View.VISIBLE);
                } else {
                    modifyRecordButton.setVisibility(View.VISIBLE);
                    copyButton.setVisibility(View.VISIBLE);
                    deleteRecordButton.setVisibility(View.VISIBLE);
                    if (record.getType() == 30) {
                        splitButton.setVisibility(View.GONE);
                    } else {
                        splitButton.setVisibility(View.VISIBLE);
                    }
                    realizeButton.setVisibility(View.GONE);
                }

                // These three groups of setEnabled calls are applied in order, and the final
                // group, driven by editable alone, replaces the two before it inside this method.
                modifyRecordButton.setEnabled(!forecastRecord);
                deleteRecordButton.setEnabled(!forecastRecord);
                copyButton.setEnabled(!forecastRecord);
                splitButton.setEnabled(!forecastRecord);
                realizeButton.setEnabled(forecastRecord);

                if (record.getPaymentMethod() == null) {
                    realizeButton.setEnabled(false);
                }

                modifyRecordButton.setEnabled(editable);
                deleteRecordButton.setEnabled(editable);
                copyButton.setEnabled(editable);
                splitButton.setEnabled(editable);
                realizeButton.setEnabled(editable);
            }
        }

        /**
         * In edit mode it loads the local receipt file, or a 64 dp type icon when the file is
         * missing, and sets the sync indicator. Otherwise it loads the shared image URL, or shows
         * the icon when the record has no account ref.
         */
        private void loadPhoto(final Context context, View view) {
            final ImageView photo = (ImageView) view.findViewById(R.id.detail_photo);
            final String accountRef = record.getReceiptRef();
            final String photoName = AppUtils.photosDir + "/" + accountRef + ".jpg";
            final File photoFile = new File(photoName);

            // Cleared first because loadPhoto runs again on each refresh, and a page whose photo
            // is gone must not keep the old viewer handler.
            photo.setOnClickListener(null);

            if (RecordDetailDialog.editable) {
                final boolean photoExists = photoFile.exists();
                if (photoExists) {
                    // The tag is set only once Glide reports success. Later refreshes through
                    // refreshPhoto then skip reloading a photo already on screen.
                    Object tag = photo.getTag(R.id.TAG_BOOLEAN_IMAGE_SET);
                    boolean isSet = (tag != null) && ((boolean) tag);
                    if (!isSet) {
                        Glide.with(photo.getContext()).load(photoFile).fitCenter().listener(new RequestListener<File, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, File model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false in both callbacks lets Glide go on and set the
                                // result or the error on the view as usual.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, File model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                photo.setTag(R.id.TAG_BOOLEAN_IMAGE_SET, true);
                                return false;
                            }
                        }).into(photo);
                    }
                    photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap opens a full-screen, zoomable viewer of the same file,
                                // limited to 3x zoom.
                                final View myView = LayoutInflater.from(context).inflate(R.layout.imageshow, null);
                                TouchImageView img = (TouchImageView) myView.findViewById(R.id.picture);
                                final Bitmap bitmap = MoneyUtils.decodeScreenBitmap(photoName, context, 3);
                                img.setImageBitmap(bitmap);
                                img.setMaxZoom(3);
                                Dialog picView = new Dialog(context, android.R.style.Theme_Holo_Light_NoActionBar);
                                picView.setContentView(myView);
                                picView.show();
                            }
                        });
                } else {
                    ViewGroup.LayoutParams layout = photo.getLayoutParams();
                    // With no file, the view is shrunk to 64 dp square before the record's asset
                    // icon is drawn into it.
                    layout.width = layout.height = (int) AppUtils.dpToPx(64, context);
                    photo.requestLayout();
                    photo.setImageBitmap(MoneyUtils.loadAssetBitmap(context, record.getIconPath()));
                }
                ImageView imgView = (ImageView) view.findViewById(R.id.detail_file_sync_image_iv);
                int resId = 0;
                final String accountSync = record.getAccountRef();
                // Three states: synced when an image URL is known for the account ref and the file
                // exists; a spinning syncing icon when the receipt ref is set, credentials are
                // enabled and an upload or download is running; otherwise resource 0, which leaves
                // the view with no image.
                if (DatabaseManager.getInstance().hasImageUrl(accountSync) && photoExists) {
                    resId = R.drawable.sync_ok;
                    imgView.setAnimation(null);
                } else if (accountRef != null && CredentialHelper.create(context, DatabaseManager.getInstance().countImages()).isEnabled() &&
                        (UploadScheduler.getInstance().isRunning() || DownloadScheduler.getInstance().isRunning())) {
                    // The rotation starts only when none is attached, so repeated refreshes don't
                    // restart it. It turns 360 degrees about its center each second, forever.
                    if (imgView.getAnimation() == null) {
                        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setDuration(1000);
                        imgView.startAnimation(anim);
                    }
                    resId = R.drawable.syncing;
                }
                imgView.setImageResource(resId);
            } else {
                final String accountSync = record.getAccountRef();
                if (accountSync != null && !accountSync.isEmpty()) {
                    // The stored URL carries a placeholder token that is replaced with a fixed
                    // host before Glide loads it as a bitmap.
                    String url = DatabaseManager.getSharedImageUrl(DatabaseManager.getInstance().getDatabase(), accountSync).replace("$url1", "https://s3-ap-northeast-1.amazonaws.com");
                    Glide.with(photo.getContext()).load(url).asBitmap().into(photo);
                    photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View myView = LayoutInflater.from(getActivity()).inflate(R.layout.imageshow, null);
                            TouchImageView img = (TouchImageView) myView.findViewById(R.id.picture);
                            try {
                                // Until Glide has set a bitmap the drawable may be null or another
                                // type. The catch prints that error and no viewer opens.
                                BitmapDrawable drawable = (BitmapDrawable) photo.getDrawable();
                                img.setImageBitmap(drawable.getBitmap());
                                img.setMaxZoom(3);
                                Dialog picView = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_NoActionBar);
                                picView.setContentView(myView);
                                picView.show();
                            } catch (Exception e) { e.printStackTrace(); }
                        }
                    });
                    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    photo.setImageBitmap(MoneyUtils.loadAssetBitmap(getActivity(), record.getIconPath()));
                }
            }
        }

        /**
         * Only forecast records (id 0) are realized: their periodic entries up to the record's date
         * are written as records.
         */
        static void realizeRecord(Record record, DatabaseManager manager) { if (record.getId() == 0) manager.insertSingleRecord(record.getPaymentMethod().getId(), record.getDate()); }

        /**
         * Asks whether to delete the whole periodic series. OK deletes the period's records, and
         * for a transfer (30) its fee records first. Cancel only calls refreshPeriodStart. Both
         * paths then call the callback, so the caller always continues.
         */
        public static void deletePeriodic(final Context context, final DatabaseManager manager, final int periodId, final int periodType, final AppUtils.ConfirmCallback callback) {
            AppUtils.showConfirmDialog(context, context.getResources().getText(R.string.periodic).toString(), context.getResources().getText(R.string.delete_periodic_msg).toString(), new AppUtils.ConfirmCallback() {
                @Override
                public void onOK() {
                    if (periodType == 30) {
                        manager.deleteFeeRecords(periodId, null);
                    }
                    manager.deletePeriodRecords(periodId, null);
                    callback.onOK();
                }

                @Override
                public void onCancel() {
                    manager.refreshPeriodStart(periodId);
                    callback.onOK();
                }
            }, 1);
        }

        /**
         * Called from the adapter's getItemPosition during notifyDataSetChanged. It does nothing
         * when the page has no view or no record, since loadPhoto reads the record.
         */
        public void refreshPhoto() {
            View view = getView();
            if (view != null && record != null) loadPhoto(getActivity(), view);
        }
    }

    /**
     * Inner class, so it reads the dialog's static records at every call. Its count and index
     * mapping follow the current array, not the one present when it was built.
     */
    class RecordDetailPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<RecordDetailPage> pages = new SparseArray<>();
        private final RecordDetailDialog parent;

        RecordDetailPagerAdapter(FragmentManager fm, RecordDetailDialog parent) {
            super(fm);
            this.parent = parent;
        }

        @Override
        public Fragment getItem(int position) {
            // Maps a virtual index back to a record. Example: item 2503 with 5 records gives 3,
            // and the page is told index 3 of 5 for its title.
            final int pos = position % records.length;
            final RecordDetailPage page = RecordDetailPage.newInstance(records[pos], pos, records.length);
            page.setParent(this.parent);
            return page;
        }

        @Override
        public int getCount() {
            // A multiple of the length, so that count / 2 always maps to record 0.
            return RecordDetailDialog.records.length * 1000;
        }

        @Override
        public int getItemPosition(Object object) {
            // Used for its side effect: each live page reloads its photo. Pages stay where they
            // are because the value from super is returned.
            if (object instanceof RecordDetailPage) {
                ((RecordDetailPage) object).refreshPhoto();
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are tracked by virtual position here and removed again in destroyItem, so the
            // map holds only live pages.
            final RecordDetailPage fragment = (RecordDetailPage) super.instantiateItem(container, position);
            fragment.setParent(this.parent);
            this.pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            this.pages.remove(position);
        }
    }
}
