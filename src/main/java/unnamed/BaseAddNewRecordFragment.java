/*
 * Abstract fragment behind the form that adds, edits or copies one income, expense or transfer
 * record. It keeps a single Record together with account, payee, project, period and fee state. A
 * CalculatorPopup writes amounts back into three amount buttons, and a ListView of field rows
 * opens selection activities or input dialogs. onViewCreated either restores the record, type,
 * accounts, date and mode flags from the saved Bundle, or resets the form, loads a record named by
 * RecordFragment's pending key and seeds the date. Results from pickers come back in
 * onActivityResult by request code; saving goes through persistRecord, which writes fee and main
 * records, the photo and date preferences, then finishes or stays for the next entry.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavel.android.BudgetManagementActivity;
import com.jaldavel.android.CameraButton;
import com.jaldavel.android.CurrencyButton;
import com.jaldavel.android.GeneralSelectionActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.android.addnewrecord.QrcodeActivity;
import com.jaldavel.android.category.CategorySelectionActivity;
import com.jaldavel.entity.InvoiceItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements CalculatorPopup.CalculatorCallback so the popup pushes its preview and its top,
 * bottom and main texts straight into the status line and the sum, from-amount and to-amount
 * buttons. Subclasses fix the record type and the colours; everything else lives here.
 */
public abstract class BaseAddNewRecordFragment extends Fragment
        implements CalculatorPopup.CalculatorCallback {
    /**
     * True while an existing record is being edited: set when RecordFragment.pendingRecordKey
     * names a record and pendingSync is false. Saving then updates the row instead of inserting
     * one, and the calculator does not auto-open. resetFields clears it.
     */
    private boolean updateMode = false;
    /**
     * True when the pending record is opened with pendingSync set; prepareCopy detaches it from
     * the original and persistRecord inserts it as a new row because updateMode stays false.
     */
    private boolean copyMode = false;
    /**
     * Set in onViewCreated when a saved Bundle exists, so loadRecordFields does not apply type
     * defaults a second time over restored values after a configuration change.
     */
    private boolean restoredState = false;
    /**
     * Name of the account money flows into; filled for income and for the receiving side of a
     * transfer, cleared for expenses.
     */
    protected String destinationAccount = "";
    /**
     * Name of the account money leaves; filled for expenses and for the paying side of a transfer,
     * cleared for income.
     */
    protected String sourceAccount = "";
    /**
     * Text shown in the payee or payer row; mirrors record.getExtra when the record's end time
     * holds a payee id above zero.
     */
    private String payeeName = "";
    /**
     * Text shown in the project row; mirrors record.getReference when the record's start time is
     * above zero.
     */
    private String projectName = "";
    /**
     * Text shown in the period row: the localized "once" string, or the description built from
     * periodicEntry by MoneyUtils.describeRecurrence.
     */
    private String periodText = "";
    /**
     * Holds the rate string passed to applyCurrency (the currency's getApiKey value), not a
     * currency code; amounts and fees are multiplied by it to get the main-currency value. Starts
     * at "1".
     */
    protected String currencyId = "1";
    /**
     * Recurrence chosen in the period dialog or loaded from a periodic record; null means a
     * one-time record. persistRecord copies it into the record before writing.
     */
    private PeriodInfo periodicEntry = null;
    /**
     * The record being built; every field and picker writes into it, and it is what gets saved,
     * serialized into the Bundle and passed to the calculator.
     */
    protected Record record = new Record();
    /**
     * Separate expense record holding a transfer's fee, loaded in loadRecordFields when the
     * record's type code points at one; updateFeeRecord edits it in place.
     */
    private Record feeRecord = null;
    private Calendar calendar = Calendar.getInstance();
    /**
     * 0 when the sum or from-amount button opened the calculator, 1 for the to-amount button;
     * passed to CalculatorPopup.toggle so it knows which amount is edited.
     */
    int clickedAmountIndex = 0;
    /**
     * Sentinel given to row-type fields a layout does not use; no rowTypes entry is ever 100, so
     * those fields match no position in onRowClicked.
     */
    final int noRow = 100;
    /**
     * Row-type ids; each load*Rows method reassigns them to indexes in the full row list of the
     * current record type, and onRowClicked and the adapter compare rowTypes entries against them.
     * The values set here are placeholders until the first reload.
     */
    int categoryRow = 0;
    int accountRow = 1;
    int fromAccountRow = 2;
    int remarkRow = 3;
    int periodRow = 4;
    int projectRow = 5;
    int payeeRow = 6;
    int feeRow = 7;
    int statusRow = 8;
    /**
     * Maps each visible list position to the full-list index of its row once hidden rows are
     * dropped; 100 slots, well above the eight rows the largest layout builds.
     */
    int[] rowTypes = new int[100];
    /**
     * Shows the record's date (and time when enabled); refreshDateText is the only writer.
     */
    private TextView dateText;
    private CurrencyButton currencyButton;
    private TextView toCurrencyText;
    /**
     * Holds the from-amount, to-amount and currency views shown instead of the sum button for
     * transfers between accounts of different currencies.
     */
    private LinearLayout transferLayout;
    protected Button fromAmountButton;
    protected Button sumButton;
    protected Button toAmountButton;
    private TextView statusText;
    private NewRecordListAdapter listAdapter;
    private CameraButton cameraButton;
    /**
     * Preference keys that switch each list row on or off; every read passes true as the default,
     * so rows show until a preference hides them.
     */
    public static String showCategoryKey = "SHOW_CATEGORY_KEY";
    public static String showAccountKey = "SHOW_ACCOUNT_KEY";
    public static String showProjectKey = "SHOW_PROJECT_KEY";
    public static String showPayeeKey = "SHOW_PAYEE_KEY";
    public static String showPayerKey = "SHOW_PAYER_KEY";
    public static String showPeriodKey = "SHOW_PERIOD_KEY";
    public static String showRemarkKey = "SHOW_REMARK_KEY";
    public static String showFeeKey = "SHOW_FEE_KEY";
    public static String showStatusKey = "SHOW_STATUS_KEY";
    /**
     * Account table with names, ids (getSerial), currency codes (getBrand) and kinds
     * (getQuantity); the adapter reloads it from the database on every reload.
     */
    protected InvoiceTable paymentList;
    protected CalculatorPopup calculator;
    /**
     * Read only by refreshViews: an empty string leaves the status line with the from-amount
     * alone, otherwise both converted amounts are joined by amountSeparator.
     */
    protected String destinationAmount = "";
    /**
     * Latest amount text taken from a tapped amount button or an applied invoice total;
     * applyCurrency converts it to the main-currency value, so it must be current before a
     * currency change.
     */
    protected String amountText = "0";
    /**
     * Position within the category list for the current type, not a database id;
     * saveLastSelections stores it so the next new record of that type starts on it.
     */
    private int categoryIndex;
    /**
     * Position within the chosen category's subcategory list; stored and range-checked the same
     * way as categoryIndex.
     */
    private int subcategoryIndex;
    /**
     * Income, expense or transfer; taken from the subclass on first creation and from the Bundle
     * after recreation, and it drives row layouts, defaults and type codes.
     */
    private AddNewRecordActivity.RecordType recordType;
    /**
     * Type code of the record when loaded, before any edit; updateFeeRecord uses it to delete the
     * fee of a record that stopped being a transfer.
     */
    private int savedRecordType;
    /**
     * Date of the record when loaded, passed to the periodic delete calls so they act on the
     * original date even after the user moved the record.
     */
    private String savedDate;
    /**
     * Text placed between the two converted amounts on the status line; resetFields clears it.
     */
    protected String amountSeparator = "";

    /**
     * Bundle keys for state kept across recreation; the record type is stored under
     * STATE_TYPE_DIM.
     */
    private static final String STATE_RECORD = "STATE_RECORD";
    private static final String STATE_TYPE_DIM = "STATE_TYPE_DIM";
    private static final String STATE_PAYMENT = "STATE_PAYMENT";
    private static final String STATE_DATE = "STATE_DATE";
    private static final String STATE_UPDATE_MODE = "STATE_UPDATE_MODE";
    private static final String STATE_COPY_MODE = "STATE_COPY_MODE";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Record, record type, account table and calendar all go in as Serializable objects; the
        // view-bound state (buttons, adapter, calculator) is rebuilt in onViewCreated instead.
        outState.putSerializable(STATE_RECORD, record);
        outState.putSerializable(STATE_TYPE_DIM, recordType);
        outState.putSerializable(STATE_PAYMENT, paymentList);
        outState.putSerializable(STATE_DATE, calendar);
        outState.putBoolean(STATE_UPDATE_MODE, updateMode);
        outState.putBoolean(STATE_COPY_MODE, copyMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: the type comes from the subclass and the accounts from the
        // database. After recreation both are read back from the Bundle in onViewCreated, which
        // runs after this.
        if (savedInstanceState == null) {
            recordType = getRecordType();
            paymentList = DatabaseManager.getInstance().getAllPayments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated unattached; all view lookups happen later in onViewCreated
        // through getView.
        return inflater.inflate(R.layout.add_new_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first: every later step reads the buttons and texts it finds, and
        // setupCurrencyAndCamera styles them right away.
        bindViews();
        setupCurrencyAndCamera();

        // Saved here so loadRecordFields, called further down, can tell a restore from a fresh
        // start.
        restoredState = savedInstanceState != null;
        if (savedInstanceState != null) {
            record = (Record) savedInstanceState.getSerializable(STATE_RECORD);
            recordType = (AddNewRecordActivity.RecordType) savedInstanceState.getSerializable(STATE_TYPE_DIM);
            paymentList = (InvoiceTable) savedInstanceState.getSerializable(STATE_PAYMENT);
            calendar = (Calendar) savedInstanceState.getSerializable(STATE_DATE);
            updateMode = savedInstanceState.getBoolean(STATE_UPDATE_MODE);
            copyMode = savedInstanceState.getBoolean(STATE_COPY_MODE);
            // The calculator wraps a view of the new layout, so it is rebuilt in both branches;
            // here it is created after paymentList is restored so it receives the saved accounts.
            setupCalculator();
        } else {
            // Deletes the temporary photo stored under id "0" so a new form does not show a
            // picture left over from an earlier one.
            CameraButton.deletePhotoFile("0");
            setupCalculator();
            // resetFields(false) chooses default accounts and category for a new record;
            // loadRecordFromArguments may then swap in a stored record, and initDate must come
            // after it because it reads that record's date in edit and copy mode.
            resetFields(false);
            loadRecordFromArguments();
            initDate();
            // Passing false skips notifying the activity, which only happens after add-next.
            updateCalculatorAutoShow(false);
        }

        // Shared tail for both paths: fields are filled from whichever record is now current, and
        // the views depending on them are set up last, the list after the date so its rows see
        // final values.
        loadRecordFields();
        updateTransferVisibility();
        bindDateViews();
        setupCurrencyListener();
        refreshDateText();
        setupListView();
        setupCameraPost();
    }

    @Override
    public void onDestroy() {
        // Releases the camera button's resources before the fragment goes away.
        cameraButton.release();
        super.onDestroy();
    }

    /**
     * Applies the default accounts and category for the current record type.
     */
    public void applyTypeDefaults() {
        // Called when the form's type differs from the type of the loaded record; it moves account
        // names and ids to the side the new type uses, then picks a category of the new type.
        SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // type starts as the record's previous code (10 income, 20 expense, 30 transfer) and is
        // replaced below by the code of recordType.
        int type = record.getType();
        switch (recordType) {
            case EXPEND:
                switch (type) {
                    // Switching from income to expense: the old receiving account becomes the
                    // paying account, and its id moves from the in slot to the out slot.
                    case 10:
                        sourceAccount = destinationAccount;
                        break;
                    default:
                        break;
                }
                destinationAccount = "";
                if (type == 10) {
                    record.setOutPaymentId(record.getInPaymentId());
                }
                record.setInPaymentId(0);
                type = 20;
                break;
            case INCOME:
                switch (type) {
                    // Switching from expense or transfer to income: the paying account becomes the
                    // receiving one.
                    case 20:
                    case 30:
                        destinationAccount = sourceAccount;
                        break;
                    default:
                        break;
                }
                sourceAccount = "";
                // The out id moves to the in slot for every previous type, then the out slot is
                // emptied.
                record.setInPaymentId(record.getOutPaymentId());
                record.setOutPaymentId(0);
                type = 10;
                break;
            case TRANSFER:
                // The first two accounts are the candidates for the other side of the transfer;
                // with a single account both candidates are the same account, so source and
                // destination can end up equal.
                int paymentId0 = paymentList.getSerial(0);
                String payment0 = paymentList.getName(0);
                int paymentId1 = paymentId0;
                String payment1 = payment0;
                if (paymentList.getSize() > 1) {
                    paymentId1 = paymentList.getSerial(1);
                    payment1 = paymentList.getName(1);
                }
                switch (type) {
                    // From income: the receiving account becomes the source and the destination is
                    // whichever of the first two accounts has a different name. Example: accounts
                    // [Cash, Bank] and an income into Cash give a transfer Cash to Bank.
                    case 10:
                        sourceAccount = destinationAccount;
                        record.setOutPaymentId(record.getInPaymentId());
                        if (sourceAccount.equals(payment0)) {
                            destinationAccount = payment1;
                            record.setInPaymentId(paymentId1);
                        } else {
                            destinationAccount = payment0;
                            record.setInPaymentId(paymentId0);
                        }
                        break;
                    // Already a transfer: both accounts stay as they are.
                    case 30:
                        break;
                    default:
                        // From expense: the paying account stays the source and the destination is
                        // chosen from the first two accounts as above.
                        if (sourceAccount.equals(payment0)) {
                            destinationAccount = payment1;
                            record.setInPaymentId(paymentId1);
                        } else {
                            destinationAccount = payment0;
                            record.setInPaymentId(paymentId0);
                        }
                }
                type = 30;
                break;
            default:
                break;
        }
        // Type and both names are written back after the switch so the record and the fields agree
        // before the category lookup.
        record.setType(type);
        record.setInPaymentName(destinationAccount);
        record.setOutPaymentName(sourceAccount);

        DatabaseManager dbmgr = DatabaseManager.getInstance();
        // The last used category and subcategory positions of the new type are restored; a stored
        // position out of range, such as 5 with only 3 categories, falls back to 0.
        InvoiceRecord[] categoryList = dbmgr.getCategories(type);
        if (categoryList.length > 0) {
            categoryIndex = 0;
            if (type == 30) {
                categoryIndex = linstendp.getInt("LAST_TRANS_CATEGORY_KEY", 0);
            } else if (type == 10) {
                categoryIndex = linstendp.getInt("LAST_INCOME_CATEGORY_KEY", 0);
            } else {
                categoryIndex = linstendp.getInt("LAST_EXPENSE_CATEGORY_KEY", 0);
            }
            if (categoryIndex < 0 || categoryIndex >= categoryList.length) {
                categoryIndex = 0;
            }
            record.setCategoryName(categoryList[categoryIndex].getTitle());
            record.setCategoryId(categoryList[categoryIndex].getSerial());

            InvoiceRecord[] subcategoryList = dbmgr.getSubcategories(categoryList[categoryIndex].getSerial());
            if (subcategoryList.length > 0) {
                subcategoryIndex = 0;
                if (type == 30) {
                    subcategoryIndex = linstendp.getInt("LAST_TRANS_SUBCATEGORY_KEY", 0);
                } else if (type == 10) {
                    subcategoryIndex = linstendp.getInt("LAST_INCOME_SUBCATEGORY_KEY", 0);
                } else {
                    subcategoryIndex = linstendp.getInt("LAST_EXPENSE_SUBCATEGORY_KEY", 0);
                }

                if (subcategoryIndex >= subcategoryList.length || subcategoryIndex < 0) {
                    subcategoryIndex = 0;
                }
                record.setSubcategoryName(subcategoryList[subcategoryIndex].getTitle());
                record.setSubcategoryId(subcategoryList[subcategoryIndex].getSerial());
            }

            // The subcategory's description is used as the icon path when it has one, otherwise
            // the category's description.
            if (subcategoryIndex >= 0 &&
                    subcategoryIndex < subcategoryList.length &&
                    subcategoryList.length > 0 &&
                    subcategoryList[subcategoryIndex].getDescription() != null) {
                record.setIconPath(subcategoryList[subcategoryIndex].getDescription());
            } else {
                record.setIconPath(categoryList[categoryIndex].getDescription());
            }
        } else {
            // With no category of this type, an empty-named category and subcategory are created;
            // the record's category fields keep their old values.
            createDefaultCategory();
        }
        // The new type may show or hide the transfer amount pair, so visibility is recomputed
        // last.
        updateTransferVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request codes 1336 and 1337 are handed to the hosting activity unchanged.
            case 1336:
                ((AddNewRecordActivity) getActivity()).dispatchActivityResult(requestCode, resultCode, data);
                break;
            case 1337:
                ((AddNewRecordActivity) getActivity()).dispatchActivityResult(requestCode, resultCode, data);
                break;
            // Category picker. On cancel, names and icon are reloaded from the database by the ids
            // the record already holds, and the list is rebuilt to show them.
            case 7855:
                if (resultCode != Activity.RESULT_OK) {
                    DatabaseManager dbmgr = DatabaseManager.getInstance();
                    InvoiceRecord category = dbmgr.getCategory(record.getCategoryId());
                    record.setCategoryName(category.getTitle());
                    InvoiceRecord subcategory = dbmgr.getSubcategory(record.getSubcategoryId());
                    if (subcategory.getDescription() != null) {
                        record.setIconPath(subcategory.getDescription());
                    } else {
                        record.setIconPath(category.getDescription());
                    }
                    record.setSubcategoryName(subcategory.getTitle());
                    setupListView();
                } else {
                    DatabaseManager dbmgr = DatabaseManager.getInstance();
                    // The picker returns both list positions, kept for saveLastSelections, and
                    // database ids, written into the record.
                    categoryIndex = data.getIntExtra("CATEGORY_SEL_INDEX_KEY", 0);
                    subcategoryIndex = data.getIntExtra("SUBCATEGORY_SEL_INDEX_KEY", 0);
                    int categoryId = data.getIntExtra("CATEGORY_SEL_ID_KEY", 0);
                    InvoiceRecord category = dbmgr.getCategory(categoryId);

                    record.setCategoryId(categoryId);
                    record.setCategoryName(category.getTitle());
                    int subcategoryId = data.getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
                    InvoiceRecord subcategory = dbmgr.getSubcategory(subcategoryId);

                    if (subcategory.getDescription() != null) {
                        record.setIconPath(subcategory.getDescription());
                    } else {
                        record.setIconPath(category.getDescription());
                    }
                    record.setSubcategoryId(subcategoryId);
                    record.setSubcategoryName(subcategory.getTitle());
                    // For income and expense the picker may also return a recent record; its payee
                    // (end time and extra), project (start time and reference) and the account on
                    // the type's side are copied in. Transfers keep their accounts.
                    AddNewRecordActivity.RecordType type = getRecordType();
                    if (type == AddNewRecordActivity.RecordType.EXPEND ||
                            type == AddNewRecordActivity.RecordType.INCOME) {

                        Record recentRecord = (Record) data.getSerializableExtra(
                                "EXTRA_SERIALIZABLE_RECENT_RECORD");
                        if (recentRecord != null) {
                            record.setEndTime(recentRecord.getEndTime());
                            String payeeText = recentRecord.getExtra();
                            payeeName = payeeText == null ? "" : payeeText;
                            record.setExtra(payeeText);
                            record.setStartTime(recentRecord.getStartTime());
                            String projectText = recentRecord.getReference();
                            projectName = projectText == null ? "" : projectText;
                            record.setReference(projectText);
                            if (type == AddNewRecordActivity.RecordType.EXPEND) {
                                sourceAccount = recentRecord.getOutPaymentName();
                                record.setOutPaymentId(recentRecord.getOutPaymentId());
                                record.setOutPaymentName(sourceAccount);
                            } else if (type == AddNewRecordActivity.RecordType.INCOME) {
                                destinationAccount = recentRecord.getInPaymentName();
                                record.setInPaymentId(recentRecord.getInPaymentId());
                                record.setInPaymentName(destinationAccount);
                            }
                        }
                    }
                    setupListView();
                }
                break;
            case 7856:
                // Payee or payer picker. A null party in an OK result clears the payee: end time 0
                // and no extra text. The party id is kept in the record's end time.
                if (resultCode == Activity.RESULT_OK) {
                    PartyRecord newparty = (PartyRecord) data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT");
                    if (newparty == null) {
                        record.setEndTime(0L);
                        payeeName = "";
                        record.setExtra(null);
                    } else {
                        record.setEndTime(newparty.getId());
                        payeeName = newparty.getName();
                        record.setExtra(newparty.getName());
                    }
                    // reload rebuilds the row texts from the fields just changed;
                    // notifyDataSetChanged then redraws the list.
                    listAdapter.reload();
                    listAdapter.notifyDataSetChanged();
                }
                break;
            case 7858:
                // Project picker; the project's timestamp is stored in the record's start time and
                // its text in the reference, and a null result clears both.
                if (resultCode == Activity.RESULT_OK) {
                    TimestampedText newproj = (TimestampedText) data.getSerializableExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT");
                    if (newproj == null) {
                        record.setStartTime(0L);
                        projectName = "";
                        record.setReference(null);
                    } else {
                        record.setStartTime(newproj.getTimestamp());
                        projectName = newproj.getText();
                        record.setReference(newproj.getText());
                    }
                    listAdapter.reload();
                    listAdapter.notifyDataSetChanged();
                }
                break;
            case 7859:
                // Receiving-account picker. Only the first entry of the returned table is used.
                if (resultCode == Activity.RESULT_OK) {
                    InvoiceTable newpayments = (InvoiceTable) data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT");
                    destinationAccount = newpayments.getName(0);
                    record.setInPaymentId(newpayments.getSerial(0));
                    record.setInPaymentName(destinationAccount);
                    listAdapter.reload();
                    listAdapter.notifyDataSetChanged();
                    // For income the receiving account decides the currency, but only when no
                    // default currency preference is set; setCurrency then reaches
                    // updateTransferVisibility through applyCurrency. An unknown currency leaves
                    // visibility as it was.
                    if (recordType == AddNewRecordActivity.RecordType.INCOME) {
                        String curid = newpayments.getBrand(0);
                        SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String defaultCurrencyId = linstendp.getString("DEFAULT_CURRENCY_KEY", null);
                        if (defaultCurrencyId == null) {
                            setCurrency(curid);
                        } else {
                            updateTransferVisibility();
                        }
                    } else {
                        updateTransferVisibility();
                    }
                }
                break;
            case 7860:
                // Paying-account picker. For every record type, the paying account's currency is
                // applied when there is no default currency preference.
                if (resultCode == Activity.RESULT_OK) {
                    InvoiceTable newpayments = (InvoiceTable) data.getSerializableExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT");
                    sourceAccount = newpayments.getName(0);
                    record.setOutPaymentId(newpayments.getSerial(0));
                    record.setOutPaymentName(sourceAccount);
                    listAdapter.reload();
                    listAdapter.notifyDataSetChanged();
                    String curid = newpayments.getBrand(0);
                    SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String defaultCurrencyId = linstendp.getString("DEFAULT_CURRENCY_KEY", null);
                    if (defaultCurrencyId == null) {
                        setCurrency(curid);
                    } else {
                        updateTransferVisibility();
                    }
                }
                break;
            case 7861:
                // QR invoice scanner result: the activity is notified first, then the invoice's
                // date, number, total and items are applied.
                if (resultCode == Activity.RESULT_OK) {
                    ((AddNewRecordActivity) getActivity()).notifyBackPressed();
                    applyInvoiceResult(data);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void showPreview(String preview) {
        statusText.setText(preview);
    }

    @Override
    public void setTopDisplay(String text) {
        sumButton.setText(text);
    }

    @Override
    public void setBottomDisplay(String text) {
        fromAmountButton.setText(text);
    }

    @Override
    public void setMainDisplay(String text) {
        toAmountButton.setText(text);
    }

    public boolean isCalculatorShown() {
        // Lets the host activity check and close the popup, for example before handling a back
        // press.
        return calculator.isShowing();
    }

    public void hideCalculator() {
        calculator.hide();
    }

    public void forwardCalculatorClick(View view) {
        // Forwards a calculator key press from the activity to the popup, passing true as the
        // second argument.
        calculator.clicked(view, true);
    }

    public void onCameraResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results reach the camera button through the activity rather than this
        // fragment's onActivityResult.
        cameraButton.onActivityResult(requestCode, resultCode, data);
    }

    public void clearCameraImage() {
        cameraButton.resetToDefaultPhoto();
    }

    public void showAmountMenu() {
        ((AddNewRecordActivity) getActivity()).refreshFragments();
    }

    public void requestActivityAction(int actionId) {
        ((AddNewRecordActivity) getActivity()).dispatchInt(actionId);
    }

    public void openCameraImage(int requestCode) {
        // Hands the request code to the camera button's rotateImage.
        cameraButton.rotateImage(requestCode);
    }

    /**
     * Clears the calculator's decimal input, then resets fields with reload true, which keeps
     * accounts, payee, project and category, and redraws the status line and rows.
     */
    public void resetForm() {
        calculator.clearDecimal();
        resetFields(true);
        updateAmountStatus();
        setupListView();
    }

    private void setupCurrencyAndCamera() {
        // The currency button reads currencies from the shared database and works in account mode.
        currencyButton.setDatabase(DatabaseManager.getInstance(), null);
        currencyButton.setSelectionType(CurrencyButton.MODE_ACCOUNT);
        // The camera button starts its activities through this fragment so their results arrive
        // here.
        cameraButton.setStartActivityFragment(this);
        // Background and price colour come from the subclass, giving each record type its own
        // look.
        statusText.setBackgroundResource(getStatusBackground());
        sumButton.setTextColor(ContextCompat.getColor(getActivity(), getPriceColor()));
    }

    private void initDate() {
        // Outside quick mode the form opens on the date saved by the last save, each part
        // defaulting to today; in quick mode the calendar keeps the moment it was created.
        SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isQuickMode = linstendp.getBoolean("QUICK_MODE", false);
        if (!isQuickMode) {
            SharedPreferences delp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            calendar = Calendar.getInstance();
            int year = delp.getInt("save_year", calendar.get(Calendar.YEAR));
            int month = delp.getInt("save_month", calendar.get(Calendar.MONTH));
            int day = delp.getInt("save_day", calendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(year, month, day);
        }
        // Edit and copy override that with the record's own date. getFormattedDate is read as year
        // at 0-3, month at 5-6 and day at 8-9, the month made zero-based for Calendar. A time text
        // such as "0930" parses to 930, giving hour 9 and minute 30.
        if (updateMode || copyMode) {
            if (record.getTimeText() != null && !record.getTimeText().equals("")) {
                calendar.set(MoneyUtils.parseIntSafe(record.getFormattedDate().substring(0, 4)),
                        MoneyUtils.parseIntSafe(record.getFormattedDate().substring(5, 7)) - 1,
                        MoneyUtils.parseIntSafe(record.getFormattedDate().substring(8, 10)),
                        MoneyUtils.parseIntSafe(record.getTimeText()) / 100,
                        MoneyUtils.parseIntSafe(record.getTimeText()) % 100);
            } else {
                calendar.set(MoneyUtils.parseIntSafe(record.getFormattedDate().substring(0, 4)),
                        MoneyUtils.parseIntSafe(record.getFormattedDate().substring(5, 7)) - 1,
                        MoneyUtils.parseIntSafe(record.getFormattedDate().substring(8, 10)), 0, 0);
            }
        }
    }

    private void loadRecordFromArguments() {
        // RecordFragment's pending key holds the id of the record to open; pendingSync chooses
        // copy mode over edit mode.
        String selectedDate = RecordFragment.pendingRecordKey;
        copyMode = false;
        updateMode = false;
        if (selectedDate != null) {
            if (!RecordFragment.pendingSync) {
                updateMode = true;
            } else {
                copyMode = true;
            }
            // The key is parsed with parseIntSafe before the database lookup.
            int recordId = MoneyUtils.parseIntSafe(selectedDate);
            record = DatabaseManager.getInstance().getRecord(recordId);
            // If the record cannot be loaded, the activity is finished and the form goes on with
            // an empty new record until it closes.
            if (record == null) {
                getActivity().finish();
                record = new Record();
                updateMode = copyMode = false;
                return;
            }
            // A trans_table row, when present, supplies the to-amount (its in_amount).
            PaymentDetail detail = DatabaseManager.getInstance().getTransactionAmounts(record.getId());
            if (detail != null) {
                record.setCategoryCode(detail.getNumber());
            }
        } else {
            // For a new record the currency is the default currency preference if set, otherwise
            // the currency of the account picked by resetFields.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String defaultCurrencyId = sp.getString("DEFAULT_CURRENCY_KEY", null);
            if (defaultCurrencyId == null) {
                setCurrency(findCurrencyForPayment());
            } else {
                setCurrency(defaultCurrencyId);
            }
        }
    }

    /** Finds the currency code of the payment account used in this transaction. */
    private String findCurrencyForPayment() {
        // Income looks up the receiving account, every other type the paying one; the first name
        // match wins and no match returns an empty string.
        String paymentName;
        switch (recordType) {
            case INCOME:
                paymentName = destinationAccount;
                break;
            default:
                paymentName = sourceAccount;
                break;
        }
        String currencyId = "";
        for (int i = 0; i < paymentList.getSize(); ++i) {
            if (paymentList.getName(i).equals(paymentName)) {
                currencyId = paymentList.getBrand(i);
                break;
            }
        }
        return currencyId;
    }

    /** Sets the date from a yyyyMMdd string. */
    void setDateFromString(String date) {
        // Characters 0-3 are the year, 4-5 the one-based month and 6-7 the day; the month is made
        // zero-based for Calendar, and the time of day is left unchanged.
        int year = MoneyUtils.parseIntSafe(date.substring(0, 4));
        int month = MoneyUtils.parseIntSafe(date.substring(4, 6));
        int day = MoneyUtils.parseIntSafe(date.substring(6, 8));
        calendar.set(year, month - 1, day);
        // refreshDateText copies the new date into the record and the label.
        refreshDateText();
    }

    /** Applies the total amount and currency. */
    void applyAmountAndCurrency(String amount, String currency) {
        // amountText must be set before setCurrency, because applyCurrency converts amountText
        // into the main-currency amount.
        record.setAmount(amount);
        sumButton.setText(record.getAmount());
        amountText = amount;
        setCurrency(currency);
    }

    void setRemark(String remark) {
        // The adapter is rebuilt so the remark row shows the new text.
        record.setRemark(remark);
        setupListView();
    }

    /** Builds the remark text listing the invoice items. */
    String buildInvoiceRemark(ArrayList<InvoiceItem> items) {
        // Each item adds one line: a newline, the name, the price in brackets after "NT$ ", then "
        // x " and the quantity, both formatted by AppUtils.formatAmount. An empty list gives an
        // empty string.
        String invremark = "";
        for (InvoiceItem item : items) {
            invremark += "\n" + item.name +
                    "[NT$ " + AppUtils.formatAmount(item.price) + "]" +
                    " x " + AppUtils.formatAmount(item.quantity);
        }
        return invremark;
    }

    void setInvoiceNumber(String number) {
        // The invoice number is kept on the record's receipt number field.
        record.setReceiptNum(number);
    }

    /**
     * Extracts items from an invoice scanner result Intent and applies
     * them to the current record: date, invoice number, total amount (in TWD),
     * and a remark built from the itemized purchase list.
     */
    void applyInvoiceResult(Intent data) {
        String num = data.getStringExtra("invoice_num");
        String date = data.getStringExtra("invoice_date");
        String amount = data.getStringExtra("invoice_amount");
        ArrayList<InvoiceItem> items = data.getParcelableArrayListExtra("invoice_items");
        // Any missing extra stops the whole update with a short toast, so the record is never
        // filled only in part.
        if (num == null || date == null || amount == null || items == null) {
            Toast.makeText(getContext(), "發票資料錯誤，請嘗試重新掃描。", Toast.LENGTH_SHORT).show();
            return;
        }
        // Date first, then number, amount with currency, and last the remark, which rebuilds the
        // list with every new value in place.
        setDateFromString(date);
        setInvoiceNumber(num);
        // The currency is fixed to the TWD code, whatever the selected account uses.
        applyAmountAndCurrency(amount, "TWD");
        // The remark starts with the invoice number label and value, followed by one line per
        // item.
        String remark = "發票號碼:" + num + buildInvoiceRemark(items);
        setRemark(remark);
    }

    void setCurrency(String currencyId) {
        // A null id falls back to the database's main currency code.
        if (currencyId == null) {
            String mainCurrency = MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase());
            currencyId = mainCurrency;
        }
        // A code not found in the currency table leaves record, rate and views unchanged.
        ApiRequestParams currency = RecordSyncDb.findCurrency(currencyId, DatabaseManager.getInstance().getDatabase());
        if (currency != null) {
            // The currency's getApiKey value is passed on as the conversion rate.
            applyCurrency(currencyId, currency.getApiKey());
        }
    }

    private void saveDatePrefs() {
        // Stores year, zero-based month and day with one commit each; initDate reads them back for
        // the next new record outside quick mode.
        SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int save_year = calendar.get(Calendar.YEAR);
        int save_month = calendar.get(Calendar.MONTH);
        int save_day = calendar.get(Calendar.DAY_OF_MONTH);
        sppd.edit().putInt("save_year", save_year).commit();
        sppd.edit().putInt("save_month", save_month).commit();
        sppd.edit().putInt("save_day", save_day).commit();
    }

    private void bindViews() {
        // The save and add-next buttons and the three amount buttons get their listeners here; the
        // amount buttons differ only in clickedAmountIndex and in which button's text seeds the
        // calculator.
        View lview = getView();
        transferLayout = (LinearLayout) lview.findViewById(R.id.transfer_layout);
        toCurrencyText = (TextView) lview.findViewById(R.id.toCurrency);
        View SaveBtn = lview.findViewById(R.id.Save);
        SaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRecord();
            }
        });
        fromAmountButton = (Button) lview.findViewById(R.id.fromAmount);
        fromAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sum and from-amount buttons both edit amount 0, so the calculator treats
                // them as the same value.
                clickedAmountIndex = 0;
                amountText = fromAmountButton.getText().toString();
                calculator.toggle(clickedAmountIndex, amountText, record, currencyId, destinationAccount);
                ((AddNewRecordActivity) getActivity()).notifyRecordTypeChanged(getRecordType());
            }
        });
        toAmountButton = (Button) lview.findViewById(R.id.toAmount);
        toAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 1 tells the calculator the to-amount of a transfer is being edited.
                clickedAmountIndex = 1;
                amountText = toAmountButton.getText().toString();
                calculator.toggle(clickedAmountIndex, amountText, record, currencyId, destinationAccount);
                ((AddNewRecordActivity) getActivity()).notifyRecordTypeChanged(getRecordType());
            }
        });
        sumButton = (Button) lview.findViewById(R.id.sum);
        sumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedAmountIndex = 0;
                amountText = sumButton.getText().toString();
                calculator.toggle(clickedAmountIndex, amountText, record, currencyId, destinationAccount);
                ((AddNewRecordActivity) getActivity()).notifyRecordTypeChanged(getRecordType());
            }
        });
        statusText = (TextView) lview.findViewById(R.id.status);
        currencyButton = (CurrencyButton) lview.findViewById(R.id.currencyBtn);
        cameraButton = (CameraButton) lview.findViewById(R.id.camera);
        View addNextBtn = lview.findViewById(R.id.addNext);
        addNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndAddNext();
            }
        });
        // Press feedback goes on the two transfer amount buttons only.
        TouchEffects.attachDefaultPressFeedback(fromAmountButton);
        TouchEffects.attachDefaultPressFeedback(toAmountButton);
    }

    private void setupCameraPost() {
        // The dim-touch effect is posted to the camera view's message queue, so it attaches after
        // onViewCreated has returned.
        View lview = getView();
        View cameraBtn = lview.findViewById(R.id.camera);
        cameraBtn.post(new Runnable() {
            @Override
            public void run() {
                TouchEffects.attachDimTouch(cameraButton);
            }
        });
    }

    private void setupCalculator() {
        // The popup sits in the form's calculator frame layout and gets the account table; its
        // results return through this fragment's callback methods.
        calculator = new CalculatorPopup(getActivity(), paymentList,
                (FrameLayout) getView().findViewById(R.id.add_new_record_calculator_fl));
        calculator.setCallback(this);
        // Key clicks go to the host activity's clickAllCalculator, which can route them back
        // through forwardCalculatorClick.
        calculator.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddNewRecordActivity) getActivity()).clickAllCalculator(v);
            }
        });
    }

    private void updateCalculatorAutoShow(boolean addNext) {
        // Edits and copies never auto-open the calculator; new records open it at once unless
        // AUTO_CALCULATOR_PREF is false, seeded with the sum button's text.
        if (updateMode || copyMode) {
            return;
        }
        SharedPreferences delp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean autoshow = delp.getBoolean("AUTO_CALCULATOR_PREF", true);
        if (autoshow) {
            calculator.showImmediately(0, sumButton.getText().toString(), record, currencyId, destinationAccount);
            // Only after add-next is the activity told the record type again.
            if (addNext) {
                ((AddNewRecordActivity) getActivity()).notifyRecordTypeChanged(getRecordType());
            }
        }
    }

    void updateTransferVisibility() {
        // For transfers between accounts of different currencies, show the 'to' amount.
        if (recordType == AddNewRecordActivity.RecordType.TRANSFER) {
            // The destination currency defaults to the main currency and is replaced by the brand
            // of the first account whose name matches and whose brand is not null.
            String mainCurrency = MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase());
            String curstr = mainCurrency;
            for (int i = 0; i < paymentList.getSize(); ++i) {
                String brand = paymentList.getBrand(i);
                if (paymentList.getName(i).equals(destinationAccount) &&
                        brand != null) {
                    curstr = brand;
                    break;
                }
            }
            toCurrencyText.setText(curstr);
            // Same currency as the record: only the sum button shows. Otherwise the from/to pair
            // shows and the to-amount is the main-currency amount divided by the destination rate,
            // e.g. 300 at rate 30 gives 10.
            if (curstr.equals(record.getCurrencyCode())) {
                transferLayout.setVisibility(View.GONE);
                sumButton.setVisibility(View.VISIBLE);
            } else {
                transferLayout.setVisibility(View.VISIBLE);
                sumButton.setVisibility(View.GONE);
                ApiRequestParams currency = RecordSyncDb.findCurrency(curstr, DatabaseManager.getInstance().getDatabase());
                String amount = MoneyUtils.divideToPlain(record.getAmountToMain(), currency.getApiKey());
                // The to-amount is kept in the record's category code field, which
                // clearCategoryAndSync and initToAmount also use.
                record.setCategoryCode(amount);
                toAmountButton.setText(record.getCategoryCode());
            }
        } else {
            transferLayout.setVisibility(View.GONE);
            sumButton.setVisibility(View.VISIBLE);
        }
    }

    private void createDefaultCategory() {
        // Adds a category with an empty title for the record's current type, finds it back by that
        // title and type, and adds one empty subcategory under it.
        DatabaseManager dbmgr = DatabaseManager.getInstance();
        int type = record.getType();
        dbmgr.addCategory("", type, "");
        dbmgr.addSubcategory(dbmgr.findCategoryId("", type), "", null);
    }

    /**
     * reload true keeps accounts, payee, project and category for a reset after save; reload false
     * also picks accounts and category afresh for a new form.
     */
    public void resetFields(boolean reload) {
        // Mode flags, amounts, ids, remark, photo refs, recurrence and fee link are cleared in
        // every case.
        SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateMode = false;
        copyMode = false;
        CameraButton.deletePhotoFile("0");
        amountText = "0";
        sumButton.setText("0");
        fromAmountButton.setText("0");
        toAmountButton.setText("0");
        amountSeparator = "";
        record.setId(0);
        record.setAmount("0");
        record.setAmountToMain("0");
        statusText.setText("");
        record.setRemark("");
        // A freshly generated id goes into the in-payment note; saveCameraImage uses it as the key
        // when it inserts an image row.
        record.setInPaymentNote(MoneyUtils.generateId());
        record.setAccountRef(null);
        record.setReceiptRef(null);
        record.setAccountId(0);
        periodText = getResources().getText(R.string.once).toString();
        periodicEntry = null;
        // Type code 0 means no fee record is linked.
        record.setTypeCode(0);
        feeRecord = null;

        if (!reload) {
            projectName = "";
            payeeName = "";
            // An account id passed in the fragment arguments wins over the last used account; if
            // that account's name is null, the form falls back to no account and id 0.
            int payment_id = getArguments().getInt("EXTRA_INT_PAYMENT_ID", 0);
            String selected_payment;
            if (payment_id != 0) {
                selected_payment = DatabaseManager.getInstance().getPayment(payment_id).getName(0);
                if (selected_payment == null) {
                    selected_payment = "";
                    payment_id = 0;
                }
            } else {
                // The stored last account index is range-checked against the current table; out of
                // range becomes the first account.
                int lastAccountIndex = linstendp.getInt("LAST_ACCOUNT_KEY", 0);
                if (lastAccountIndex >= paymentList.getSize() || lastAccountIndex < 0) {
                    lastAccountIndex = 0;
                }
                selected_payment = paymentList.getName(lastAccountIndex);
                payment_id = paymentList.getSerial(lastAccountIndex);
            }

            switch (recordType) {
                case EXPEND:
                    sourceAccount = selected_payment;
                    record.setOutPaymentId(payment_id);
                    destinationAccount = "";
                    record.setInPaymentId(0);
                    break;
                case INCOME:
                    destinationAccount = selected_payment;
                    record.setInPaymentId(payment_id);
                    sourceAccount = "";
                    record.setOutPaymentId(0);
                    break;
                case TRANSFER:
                    sourceAccount = selected_payment;
                    record.setOutPaymentId(payment_id);
                    // Destination is the second account, or the first if the second has the chosen
                    // name. Example: [Cash, Bank, Card] with Bank chosen gives Bank to Cash. With
                    // one account both sides are that account.
                    if (paymentList.getSize() > 1) {
                        destinationAccount = paymentList.getName(1);
                        record.setInPaymentId(paymentList.getSerial(1));
                        if (destinationAccount.equals(selected_payment)) {
                            destinationAccount = paymentList.getName(0);
                            record.setInPaymentId(paymentList.getSerial(0));
                        }
                    } else {
                        destinationAccount = selected_payment;
                        record.setInPaymentId(payment_id);
                    }
                    break;
                default:
                    break;
            }

            // The type code comes from recordType, not from the old record.
            record.setType(getTypeCode());
            record.setInPaymentName(destinationAccount);
            record.setOutPaymentName(sourceAccount);

            DatabaseManager dbmgr = DatabaseManager.getInstance();
            int type = getTypeCode();
            // Category and subcategory defaults are picked as in applyTypeDefaults, using the last
            // positions saved for this type.
            InvoiceRecord[] categoryList = dbmgr.getCategories(type);
            if (categoryList.length > 0) {
                categoryIndex = 0;
                if (type == 30) {
                    categoryIndex = linstendp.getInt("LAST_TRANS_CATEGORY_KEY", 0);
                } else if (type == 10) {
                    categoryIndex = linstendp.getInt("LAST_INCOME_CATEGORY_KEY", 0);
                } else {
                    categoryIndex = linstendp.getInt("LAST_EXPENSE_CATEGORY_KEY", 0);
                }
                if (categoryIndex >= categoryList.length || categoryIndex < 0) {
                    categoryIndex = 0;
                }
                record.setCategoryName(categoryList[categoryIndex].getTitle());
                record.setCategoryId(categoryList[categoryIndex].getSerial());

                InvoiceRecord[] subcategoryList = dbmgr.getSubcategories(categoryList[categoryIndex].getSerial());
                // The subcategory position is read and range-checked even when the list is empty;
                // the record's subcategory is only set when the list has entries.
                subcategoryIndex = 0;
                if (type == 30) {
                    subcategoryIndex = linstendp.getInt("LAST_TRANS_SUBCATEGORY_KEY", 0);
                } else if (type == 10) {
                    subcategoryIndex = linstendp.getInt("LAST_INCOME_SUBCATEGORY_KEY", 0);
                } else {
                    subcategoryIndex = linstendp.getInt("LAST_EXPENSE_SUBCATEGORY_KEY", 0);
                }
                if (subcategoryIndex >= subcategoryList.length || subcategoryIndex < 0) {
                    subcategoryIndex = 0;
                }
                if (subcategoryList.length > 0) {
                    record.setSubcategoryName(subcategoryList[subcategoryIndex].getTitle());
                    record.setSubcategoryId(subcategoryList[subcategoryIndex].getSerial());
                }
                if (subcategoryIndex >= 0 &&
                        subcategoryIndex < subcategoryList.length &&
                        subcategoryList.length > 0 &&
                        subcategoryList[subcategoryIndex].getDescription() != null) {
                    record.setIconPath(subcategoryList[subcategoryIndex].getDescription());
                } else {
                    record.setIconPath(categoryList[categoryIndex].getDescription());
                }
            } else {
                createDefaultCategory();
            }
        }
    }

    void applyCurrency(String currencyCode, String rate) {
        // The rate is kept in currencyId and multiplies amountText into the main-currency amount,
        // e.g. 10 at rate 30 gives 300.
        record.setCurrencyCode(currencyCode);
        this.currencyId = rate;
        record.setAmountToMain(MoneyUtils.multiplyDecimal(amountText, this.currencyId));
        currencyButton.setText(record.getCurrencySymbol());
        // The calculator gets the new record state and rate so its own conversions match.
        calculator.setInputState(record, rate);
        // The status line and transfer views are refreshed from the new rate.
        refreshViews();
        updateTransferVisibility();
    }

    private void updateAmountStatus() {
        DatabaseManager dbmgr = DatabaseManager.getInstance();
        String mainCurrency = MoneyUtils.getCurrencyCode(dbmgr.getDatabase());
        // In the main currency the status line is blank; otherwise the rate is refreshed before
        // the converted amount is shown.
        if (record.getCurrencyCode().equals(mainCurrency)) {
            statusText.setText("");
        } else {
            // A zero amount takes the rate from the currency table; a non-zero amount derives it
            // from the stored pair, e.g. 300 main over amount 10 gives 30.
            if (MoneyUtils.compareDecimal(record.getAmount(), "0") == 0) {
                ApiRequestParams currency = RecordSyncDb.findCurrency(record.getCurrencyCode(),
                        DatabaseManager.getInstance().getDatabase());
                if (currency != null) {
                    currencyId = currency.getApiKey();
                }
            } else {
                currencyId = MoneyUtils.divideToPlain(record.getAmountToMain(), record.getAmount());
            }
            // The status line reads "= " plus the main currency symbol and the main-currency
            // amount in the database's decimal format.
            statusText.setText("= " + MoneyUtils.getCurrencySymbolFromDb(DatabaseManager.getInstance().getDatabase()) +
                    NumberFormatter.formatByDecimalSetting(dbmgr.getDatabase(), record.getAmountToMain()));
            statusText.setVisibility(View.VISIBLE);
        }
        updateTransferVisibility();
    }

    public void loadRecordFields() {
        // Original type and date are captured before any later step can change the record.
        savedRecordType = record.getType();
        savedDate = record.getDate();
        cameraButton.resetToDefaultPhoto();
        // The photo is looked up by the record's receipt ref as a string.
        cameraButton.loadPhoto("" + record.getReceiptRef());
        // A positive end time means a payee is linked and a positive start time a project; only
        // then are their names copied into the row texts.
        if (record.getEndTime() > 0L) {
            payeeName = record.getExtra();
        }
        if (record.getStartTime() > 0L) {
            projectName = record.getReference();
        }
        // A transfer with a positive type code links to a fee record; the fee amount goes into the
        // note field, which the fee row shows and edits.
        if (record.getTypeCode() > 0 && record.getType() == 30) {
            int feeId = record.getTypeCode();
            feeRecord = DatabaseManager.getInstance().getRecord(feeId);
            if (feeRecord != null) {
                record.setNote("" + feeRecord.getAmount());
            }
        }
        // Refreshes the rate and status line before the amount buttons take the record's amount.
        updateAmountStatus();
        String amount = record.getAmount();
        sumButton.setText(amount);
        fromAmountButton.setText(amount);
        amountText = amount;
        currencyButton.setText(record.getCurrencySymbol());
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SAVING_MASTER_PREF", Context.MODE_PRIVATE);
        // Account names are loaded back only for the side or sides the record's type uses.
        if (record.getType() == 10) {
            destinationAccount = record.getInPaymentName();
            sharedPreferences.edit().putInt("ACCOUNT_TYPE", 10);
        } else if (record.getType() == 20) {
            sharedPreferences.edit().putInt("ACCOUNT_TYPE", 20);
            sourceAccount = record.getOutPaymentName();
        } else if (record.getType() == 30) {
            sharedPreferences.edit().putInt("ACCOUNT_TYPE", 30);
            sourceAccount = record.getOutPaymentName();
            destinationAccount = record.getInPaymentName();
        }
        // Account id 0 means one-time; otherwise the record's payment method holds the recurrence
        // described in the period row.
        if (record.getAccountId() == 0) {
            periodText = getResources().getText(R.string.once).toString();
        } else {
            periodicEntry = record.getPaymentMethod();
            periodText = MoneyUtils.describeRecurrence(getContext(), periodicEntry);
        }
        // A stored to-amount fills the to-amount button; a transfer without one gets it computed
        // by initToAmount.
        if (record.getCategoryCode() != null) {
            toAmountButton.setText(record.getCategoryCode());
        } else if (record.getType() == 30) {
            initToAmount();
        }
        // When the arguments say the form's type differs from the loaded record's, type defaults
        // move accounts and pick a category, but not after a restore.
        if (getArguments().getBoolean("EXTRA_BOOLEAN_DIFFERENT_TYPE_WITH_DEFAULT_RECORD") && !restoredState) {
            applyTypeDefaults();
        }
        // Copy preparation runs last, after all fields were read from the original.
        if (copyMode) {
            prepareCopy();
        }
    }

    /** Detaches the copied record from the original's photo, periodic entry and fee record. */
    void prepareCopy() {
        // Resets the record through Record.reset and clears the shown photo so the copy does not
        // reuse the original's picture.
        record.reset();
        cameraButton.resetToDefaultPhoto();
        // A periodic original gives the copy a new PeriodInfo with id 0 that keeps start and end
        // dates, period type and count.
        if (record.getAccountId() > 0) {
            record.setAccountId(0);
            periodicEntry = new PeriodInfo(0, periodicEntry.getStartDate(), periodicEntry.getEndDate(),
                    periodicEntry.getPeriodType(), periodicEntry.getPeriodNum());
            record.setPaymentMethod(periodicEntry);
        }
        // Non-transfers drop the type code link; transfers keep it.
        if (record.getType() != 30) {
            record.setTypeCode(0);
        }
    }

    public void setupCurrencyListener() {
        // Rate changes on the currency button are passed to the host activity's broadcastPair.
        currencyButton.setOnCurrencyRateListener(new CurrencyButton.CurrencyRateListener() {
            @Override
            public void onRateChanged(String fromCurrency, String toCurrency) {
                ((AddNewRecordActivity) getActivity()).broadcastPair(fromCurrency, toCurrency);
            }
        });
    }

    void showDateTimePicker() {
        // The picker opens on the current calendar and shows the time part when SHOW_DATE_TIME_KEY
        // is on; the chosen calendar replaces the field.
        new DateTimePickerDialog(getActivity(), calendar, shouldShowDateTime(), new DateTimePickerDialog.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Calendar selected) {
                calendar = selected;
                refreshDateText();
            }
        }).show();
    }

    private void bindDateViews() {
        View view = getView();
        dateText = (TextView) view.findViewById(R.id.date_text_view);
        ImageButton previousButton = (ImageButton) view.findViewById(R.id.previous_month);
        ImageButton nextButton = (ImageButton) view.findViewById(R.id.next_month);
        // Each arrow button swaps in its pressed image while touched.
        TouchEffects.attachPressImage(previousButton, (ImageView) view.findViewById(R.id.previous_month_image),
                R.drawable.forward_button_active);
        TouchEffects.attachPressImage(nextButton, (ImageView) view.findViewById(R.id.next_month_image),
                R.drawable.backward_button_active);
        // A single tap on the date jumps to the current moment; a long tap opens the picker.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "calendar button");
                calendar = Calendar.getInstance();
                refreshDateText();
            }
        });
        dateText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "long press calendar");
                showDateTimePicker();
                return true;
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "next date");
                nextDay();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "prev date");
                previousDay();
            }
        });
    }

    private void refreshDateText() {
        // Every date change passes here so the record's date string stays in step with the
        // calendar.
        record.setDate(MoneyUtils.formatYyyyMmdd(calendar));
        if (shouldShowDateTime()) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Time is stored as four digits, e.g. 9:05 becomes "0905"; "0000" is stored as no
            // time, so a record at midnight reads back as untimed.
            String timetext = String.format(Locale.getDefault(), "%02d%02d", hour, minute);
            if (timetext.equals("0000")) {
                record.setTimeText(null);
            } else {
                record.setTimeText(timetext);
            }
            dateText.setText(record.getDateWithTimeInline(getActivity().getResources().
                    getStringArray(R.array.week_day)));
        } else {
            // With the time display off, any time is dropped from the record.
            record.setTimeText(null);
            dateText.setText(record.getDateLabel(getActivity().getResources().
                    getStringArray(R.array.week_day)));
        }
    }

    public void previousDay() {
        // Calendar.add carries into month and year, e.g. the first day of a month minus one day is
        // the last day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        refreshDateText();
    }

    public void nextDay() {
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        refreshDateText();
    }

    public void saveRecord() {
        AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "ok");
        // The calculator is closed before saving so the popup is out of the way when the activity
        // finishes.
        if (calculator.isShowing()) {
            calculator.hide();
        }
        persistRecord(false);
    }

    public void saveAndAddNext() {
        AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "addnext");
        if (calculator.isShowing()) {
            calculator.hide();
        }
        // persistRecord(true) keeps the activity open; budget alerts are then checked for the
        // saved category and date, and the calculator may reopen for the next entry.
        persistRecord(true);
        BudgetManagementActivity.checkAlerts(getActivity(),
                DatabaseManager.getInstance(), record.getCategoryName(), record.getDate());
        Toaster.showToast(getResources().getString(R.string.addnew_add_next_message), getActivity());
        ((AddNewRecordActivity) getActivity()).notifyFragmentsUpdate();
        updateCalculatorAutoShow(true);
    }

    public void openQrcodeScanner() {
        // The scanner's result arrives under request code 7861.
        startActivityForResult(new Intent(getActivity(), QrcodeActivity.class), 7861);
    }

    private void finishEditing(boolean addnext) {
        // A plain save sets the result and finishes; add-next stays open and starts a sync through
        // AutoSyncHelper.syncIfEnabled with the account from AutoSyncHelper.getGoogleAccount.
        if (!addnext) {
            setActivityResult();
            getActivity().finish();
        } else {
            AutoSyncHelper.syncIfEnabled(getActivity(),
                    AutoSyncHelper.getGoogleAccount((Context) getActivity()),
                    DatabaseManager.getInstance().getDatabase(),
                    DatabaseManager.getInstance().getDatabaseHelper());
        }
    }

    private void setActivityResult() {
        // The caller receives the saved record's category name and date.
        Bundle bundle = new Bundle();
        bundle.putString("category", record.getCategoryName());
        bundle.putString("date", record.getDate());
        Intent intent = new Intent();
        intent.putExtras(bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    void clearCategoryAndSync() {
        // Clears the to-amount and memo, then for a transfer into an account of another currency
        // stores the to-amount shown on the button; if that account uses the main currency, the
        // to-amount is also the main-currency value.
        record.setCategoryCode(null);
        record.setMemo(null);
        if (record.getType() == 30) {
            // findAccountIndex returns 0 for an unknown name, so the first account's currency is
            // used then.
            int payerIndex = findAccountIndex(destinationAccount);
            String currencyCode = paymentList.getBrand(payerIndex);
            if (currencyCode == null) {
                currencyCode = MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase());
            }
            if (!currencyCode.equals(record.getCurrencyCode())) {
                String toAmount = toAmountButton.getText().toString();
                record.setCategoryCode(toAmount);
                if (currencyCode.equals(MoneyUtils.getCurrencyCode(
                        DatabaseManager.getInstance().getDatabase()))) {
                    record.setAmountToMain(toAmount);
                }
            }
        }
    }

    private void persistRecord(boolean addnext) {
        // Order matters: clearCategoryAndSync may set the main-currency amount for cross-currency
        // transfers, and saveLastSelections fixes the type and account names before anything is
        // written.
        clearCategoryAndSync();
        saveBudgetCategory();
        saveLastSelections();
        DatabaseManager dbmgr = DatabaseManager.getInstance();
        record.setPaymentMethod(periodicEntry);
        // In the main currency the main-currency amount is the amount itself.
        if (MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()).
                equals(record.getCurrencyCode())) {
            record.setAmountToMain(record.getAmount());
        }
        if (updateMode) {
            // The fee record is updated before the record so the type code written with it already
            // points at the current fee.
            updateFeeRecord();
            if (record.getAccountId() != 0) {
                // A periodic record hands off to a dialog, which finishes the save itself.
                showPeriodicUpdateDialog(addnext);
                return;
            }
            // The series starts on this record's date (period_table.start_date matches the template record's date) in both paths.
            if (periodicEntry != null) {
                periodicEntry.setStartDate(record.getDate());
            }
            dbmgr.updateRecord(record);
        } else {
            if (periodicEntry != null) {
                periodicEntry.setStartDate(record.getDate());
            }
            // createFeeRecord runs before nextRecordId is read for the record itself.
            createFeeRecord();
            String newid = dbmgr.nextRecordId();
            record.setId(MoneyUtils.parseIntSafe(newid));
            dbmgr.saveRecord(record);
        }
        saveCameraImage();
        MoneyUtils.enabledFlag = true;
        MoneyUtils.defaultFlag = true;
        saveDatePrefs();
        finishEditing(addnext);
    }

    void saveCameraImage() {
        // A removed image deletes the photo record. A changed image gets a freshly generated id,
        // and an image row under that id is added for this record.
        if (cameraButton.getImage() == null && record.getReceiptRef() != null) {
            CameraButton.removePhotoRecord(record.getAccountRef(), record.getReceiptRef());
        } else if (cameraButton.imageChanged) {
            // The old photo row goes first, then a new generated id replaces both refs.
            CameraButton.removePhotoRecord(record.getAccountRef(), record.getReceiptRef());
            String modified = MoneyUtils.generateId();
            record.setAccountRef(modified);
            record.setReceiptRef(modified);
            // savePhoto returns null when there was no image to write.
            if (cameraButton.savePhoto(modified) != null) {
                DatabaseManager.getInstance().insertImage(modified, record.getInPaymentNote());
            }
        }
    }

    void saveBudgetCategory() {
        // Appends the category name to a "||"-separated list, e.g. "Food" then "Food||Rent"; a
        // repeated name is appended again. Skipped while MoneyUtils.debugFlag is set.
        if (!MoneyUtils.debugFlag) {
            SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String categories = sppd.getString("CATEGORY_BUDGET_KEY", "");
            if (categories.equals("")) {
                sppd.edit().putString("CATEGORY_BUDGET_KEY", record.getCategoryName()).commit();
            } else {
                categories += "||" + record.getCategoryName();
                sppd.edit().putString("CATEGORY_BUDGET_KEY", categories).commit();
            }
        }
    }

    void saveLastSelections() {
        // Also forces the record's type and empties the unused account name for income and
        // expense, so a record that changed type is saved consistently.
        SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (recordType == AddNewRecordActivity.RecordType.INCOME) {
            record.setInPaymentName(destinationAccount);
            record.setOutPaymentName("");
            record.setType(10);
            // An unknown account name stores index 0, making the first account the remembered one.
            linstendp.edit().putInt("LAST_ACCOUNT_KEY", findAccountIndex(destinationAccount)).commit();
            linstendp.edit().putInt("LAST_INCOME_CATEGORY_KEY", categoryIndex).commit();
            linstendp.edit().putInt("LAST_INCOME_SUBCATEGORY_KEY", subcategoryIndex).commit();
        }

        if (recordType == AddNewRecordActivity.RecordType.EXPEND) {
            record.setInPaymentName("");
            record.setOutPaymentName(sourceAccount);
            record.setType(20);
            linstendp.edit().putInt("LAST_ACCOUNT_KEY", findAccountIndex(sourceAccount)).commit();
            linstendp.edit().putInt("LAST_EXPENSE_CATEGORY_KEY", categoryIndex).commit();
            linstendp.edit().putInt("LAST_EXPENSE_SUBCATEGORY_KEY", subcategoryIndex).commit();
        }

        if (recordType == AddNewRecordActivity.RecordType.TRANSFER) {
            linstendp.edit().putInt("LAST_ACCOUNT_KEY", findAccountIndex(sourceAccount)).commit();
            record.setInPaymentName(destinationAccount);
            record.setOutPaymentName(sourceAccount);
            record.setType(30);
            linstendp.edit().putInt("LAST_TRANS_CATEGORY_KEY", categoryIndex).commit();
            linstendp.edit().putInt("LAST_TRANS_SUBCATEGORY_KEY", subcategoryIndex).commit();
        }
    }

    void showPeriodicUpdateDialog(final boolean addnext) {
        // OK applies the change to the series: the period is loaded if needed, its start and
        // update dates move to this record's date, and the series' fee and period records are
        // deleted for the original date before saving. Cancel saves only this record.
        AppUtils.ConfirmCallback listener = new AppUtils.ConfirmCallback() {
            @Override
            public void onOK() {
                if (periodicEntry == null) {
                    periodicEntry = DatabaseManager.getInstance().loadPeriod(record.getAccountId());
                    if (periodicEntry != null) {
                        periodicEntry.setStartDate(record.getDate());
                    }
                }
                if (periodicEntry != null) {
                    periodicEntry.setUpdateDate(record.getDate());
                    periodicEntry.setStartDate(record.getDate());
                }
                DatabaseManager.getInstance().deleteFeeRecords(record.getAccountId(), savedDate);
                DatabaseManager.getInstance().deletePeriodRecords(record.getAccountId(), savedDate);
                saveAndExit();
            }

            @Override
            public void onCancel() {
                saveAndExit();
            }

            // Same tail as persistRecord: update the record, store the photo, set the flags, save
            // the date and finish.
            void saveAndExit() {
                DatabaseManager.getInstance().updateRecord(record);
                saveCameraImage();
                MoneyUtils.enabledFlag = true;
                MoneyUtils.defaultFlag = true;
                saveDatePrefs();
                finishEditing(addnext);
            }
        };
        AppUtils.showConfirmDialog(getActivity(),
                getResources().getText(R.string.periodic).toString(),
                getResources().getText(R.string.modify_periodic_msg).toString(),
                listener, 1);
    }

    void updateFeeRecord() {
        // A transfer with a fee of at least 1e-06 updates its linked fee record or creates one.
        // Otherwise a record that was a transfer when loaded loses its fee: e.g. fee "0" with link
        // 42 deletes record 42 and sets the link to 0.
        int feeId = record.getTypeCode();
        if (!(MoneyUtils.parseDoubleSafe(record.getNote()) < 1e-06) && record.getType() == 30) {
            if (feeId > 0 && feeRecord != null) {
                feeRecord.setAmount(record.getNote());
                feeRecord.setCurrencyCode(record.getCurrencyCode());
                // The fee follows the transfer's currency and is converted with the current rate.
                feeRecord.setAmountToMain(MoneyUtils.multiplyDecimal(feeRecord.getAmount(), currencyId));
                feeRecord.setStartTime(record.getStartTime());
                feeRecord.setDate(record.getDate());
                feeRecord.setOutPaymentName(record.getOutPaymentName());
                feeRecord.setOutPaymentId(record.getOutPaymentId());
                DatabaseManager.getInstance().updateRecord(feeRecord);
            } else {
                createFeeRecord();
            }
        } else if (savedRecordType == 30) {
            if (feeId > 0) {
                DatabaseManager.getInstance().deleteRecord(feeId);
            }
            record.setTypeCode(0);
        }
    }

    void createFeeRecord() {
        // Only a transfer with a fee of at least 1e-05 gets a fee record; it is an expense (type
        // 20) from the transfer's paying account, on the same date and project.
        if (record.getType() == 30 &&
                !(MoneyUtils.parseDoubleSafe(record.getNote()) < 1e-05)) {
            int o_newid = MoneyUtils.parseIntSafe(DatabaseManager.getInstance().nextRecordId());
            Record fee = new Record(o_newid);
            // A new transfer is inserted right after the fee and gets the following id; an edited
            // transfer keeps its own id.
            fee.setTypeCode(updateMode ? record.getId() : o_newid + 1);
            SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Category and subcategory names come from preferences, defaulting to the app's fee
            // strings.
            fee.setCategoryName(sppd.getString("FEE_CATEGORY_NAME_KEY", getResources().getString(R.string.fee)));
            fee.setSubcategoryName(sppd.getString("FEE_SUBCATEGORY_NAME_KEY", getResources().getString(R.string.transfer_fee)));
            fee.setType(20);
            fee.setAmount(record.getNote());
            fee.setOutPaymentName(record.getOutPaymentName());
            fee.setOutPaymentId(record.getOutPaymentId());
            fee.setStartTime(record.getStartTime());
            fee.setDate(record.getDate());
            fee.setCurrencyCode(record.getCurrencyCode());
            fee.setAmountToMain(MoneyUtils.multiplyDecimal(fee.getAmount(), currencyId));
            DatabaseManager.getInstance().saveRecord(fee);
            // The record's type code then points at the fee's id, which loadRecordFields and
            // updateFeeRecord use.
            record.setTypeCode(o_newid);
        }
    }

    public void setupListView() {
        // A fresh adapter is built each time, which reloads accounts and row texts; a tap and a
        // long tap both open the row's editor.
        ListView listView = (ListView) getView().findViewById(R.id.ListView);
        listAdapter = new NewRecordListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClicked(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                onRowClicked(position);
                return true;
            }
        });
    }

    int getTypeCode() {
        // Maps the record type to 10 income, 20 expense, 30 transfer; any other value yields 10.
        int type = 10;
        if (recordType == AddNewRecordActivity.RecordType.INCOME) {
            type = 10;
        } else if (recordType == AddNewRecordActivity.RecordType.EXPEND) {
            type = 20;
        } else if (recordType == AddNewRecordActivity.RecordType.TRANSFER) {
            type = 30;
        }
        return type;
    }

    int findAccountIndex(String strName) {
        // Compares names exactly and returns the first match; an unknown name returns 0, so
        // callers fall back to the first account instead of failing.
        int index = 0;
        for (index = 0; index < paymentList.getSize(); ++index) {
            if (paymentList.getName(index).equals(strName)) {
                return index;
            }
        }
        return 0;
    }

    public void onRowClicked(int position) {
        // rowTypes turns the position into a row id; hidden rows shift later positions, e.g. with
        // the project row hidden for an expense, position 2 maps to the payee row. Status row taps
        // do nothing here.
        if (rowTypes[position] == categoryRow) {
            openCategorySelection();
        } else if (rowTypes[position] == accountRow) {
            openPaymentSelection(false);
        } else if (rowTypes[position] == fromAccountRow) {
            openPaymentSelection(true);
            AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "outpayment");
        } else if (rowTypes[position] == projectRow) {
            AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "project");
            openProjectSelection();
        } else if (rowTypes[position] == payeeRow) {
            AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "payee");
            openPayeeSelection();
        } else if (rowTypes[position] == periodRow) {
            AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "period");
            // A null result resets the period text to "once"; the list is redrawn either way.
            PeriodDialog.PeriodDialogListener listener = new PeriodDialog.PeriodDialogListener() {
                @Override
                public void onOK(PeriodInfo periodData) {
                    periodicEntry = periodData;
                    if (periodicEntry != null) {
                        periodText = MoneyUtils.describeRecurrence(getContext(), periodicEntry);
                    } else {
                        periodText = getResources().getText(R.string.once).toString();
                    }
                    listAdapter.reload();
                    listAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancel() {
                }
            };
            new PeriodDialog(getActivity(), periodicEntry, listener);
        } else if (rowTypes[position] == remarkRow) {
            AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "remark");
            // Remark dialog, with autocomplete when REMARK_AUTO_COMPLETE_KEY is on; OK stores the
            // text and rebuilds the list.
            AppUtils.InputCallback listener = new AppUtils.InputCallback() {
                @Override
                public boolean onOK(String inputStr) {
                    record.setRemark(inputStr);
                    setupListView();
                    return true;
                }

                @Override
                public void onCancel() {
                }
            };
            AppUtils.showInputDialog(getActivity(),
                    R.string.addnew_add_remark, record.getRemark(),
                    listener, true, isRemarkAutoComplete());
        } else if (rowTypes[position] == feeRow) {
            AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction, "fee");
            // Fee dialog with a phone keypad; the input is normalized as a decimal and kept in the
            // note field.
            AppUtils.InputCallback listener = new AppUtils.InputCallback() {
                @Override
                public boolean onOK(String inputStr) {
                    record.setNote(MoneyUtils.normalizeDecimal(inputStr));
                    setupListView();
                    return true;
                }

                @Override
                public void onCancel() {
                }
            };
            AppUtils.showInputDialog(getActivity(), R.string.fee,
                    MoneyUtils.toPlainDecimal(record.getNote()), listener, true, InputType.TYPE_CLASS_PHONE, null);
        }
    }

    private void openCategorySelection() {
        // The picker opens on the current category and subcategory for this type code; its result
        // is handled under 7855.
        Intent intent = new Intent(getActivity(), CategorySelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        intent.putExtra("TYPE_KEY", getTypeCode());
        startActivityForResult(intent, 7855);
    }

    private void openPayeeSelection() {
        // Selection type 3 lists payers for income and 2 lists payees otherwise; a linked payee is
        // passed as the current value.
        int extraType = recordType == AddNewRecordActivity.RecordType.INCOME ? 3 : 2;
        Intent intent = new Intent(getActivity(), GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        intent.putExtra("EXTRA_TYPE_KEY", extraType);
        if (record.getEndTime() != 0L) {
            intent.putExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT",
                    new PartyRecord(record.getEndTime(), record.getExtra(), 0));
        }
        startActivityForResult(intent, 7856);
    }

    private void openPaymentSelection(boolean fromAccount) {
        Intent intent = new Intent(getActivity(), GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        // Selection type 4 lists accounts; request 7860 fills the paying side and 7859 the
        // receiving side, each starting from its current name.
        intent.putExtra("EXTRA_TYPE_KEY", 4);
        int resultCode;
        if (fromAccount) {
            resultCode = 7860;
            intent.putExtra("EXTRA_STRING_INIT_PAYMENT", sourceAccount);
        } else {
            resultCode = 7859;
            intent.putExtra("EXTRA_STRING_INIT_PAYMENT", destinationAccount);
        }
        startActivityForResult(intent, resultCode);
    }

    private void openProjectSelection() {
        Intent intent = new Intent(getActivity(), GeneralSelectionActivity.class);
        intent.putExtra("CATEGORY_SEL_ID_KEY", record.getCategoryId());
        intent.putExtra("SUBCATEGORY_SEL_ID_KEY", record.getSubcategoryId());
        // Selection type 1 lists projects; a linked project is passed as the current value.
        intent.putExtra("EXTRA_TYPE_KEY", 1);
        if (record.getStartTime() != 0L) {
            intent.putExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT",
                    new TimestampedText(record.getStartTime(), record.getReference()));
        }
        startActivityForResult(intent, 7858);
    }

    void initToAmount() {
        // Runs only when no to-amount is stored or it is "0". With a known destination currency
        // the to-amount is the main amount over its rate; without one it equals the main amount.
        if (record.getCategoryCode() == null ||
                record.getCategoryCode().equals("0")) {
            int payerIndex = findAccountIndex(destinationAccount);
            String currencyCode = paymentList.getBrand(payerIndex);
            if (currencyCode != null) {
                ApiRequestParams currency = RecordSyncDb.findCurrency(currencyCode,
                        DatabaseManager.getInstance().getDatabase());
                String toAmount = MoneyUtils.divideToPlain(record.getAmountToMain(), currency.getApiKey());
                record.setCategoryCode(toAmount);
                // A destination in the main currency also makes the to-amount the main-currency
                // value.
                if (currencyCode.equals(MoneyUtils.getCurrencyCode(
                        DatabaseManager.getInstance().getDatabase()))) {
                    record.setAmountToMain(toAmount);
                }
            } else {
                record.setCategoryCode(record.getAmountToMain());
            }
            toAmountButton.setText(record.getCategoryCode());
        }
    }

    private void refreshViews() {
        DatabaseManager dbmgr = DatabaseManager.getInstance();
        // In a foreign currency the status line shows "= " and the symbol, then the converted
        // amount, e.g. 10 at rate 30 shows 300; a non-empty destinationAmount adds its converted
        // value ahead of the separator.
        if (record.getCurrencyCode().equals(
                MoneyUtils.getCurrencyCode(dbmgr.getDatabase()))) {
            statusText.setText("");
        } else {
            String to_amount_str = destinationAmount.equals("") ? "" : MoneyUtils.multiplyDecimal(destinationAmount, currencyId);
            String from_amount_str = MoneyUtils.multiplyDecimal(amountText, currencyId);
            // Both amounts at "0" leave the status line blank.
            if (destinationAmount.equals("0") &&
                    amountText.equals("0")) {
                statusText.setText("");
            } else {
                String amt = MoneyUtils.getCurrencySymbolFromDb(dbmgr.getDatabase());
                if (to_amount_str.equals("")) {
                    statusText.setText("= " + amt +
                            NumberFormatter.formatByDecimalSetting(dbmgr.getDatabase(), from_amount_str));
                } else {
                    statusText.setText("= " + amt +
                            NumberFormatter.formatByDecimalSetting(dbmgr.getDatabase(), to_amount_str) +
                            amountSeparator +
                            NumberFormatter.formatByDecimalSetting(dbmgr.getDatabase(), from_amount_str));
                }
            }
        }
    }

    private boolean shouldShowDateTime() {
        SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Time display defaults to on.
        return sppd.getBoolean("SHOW_DATE_TIME_KEY", true);
    }

    private boolean isRemarkAutoComplete() {
        SharedPreferences linstendp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return linstendp.getBoolean("REMARK_AUTO_COMPLETE_KEY", true);
    }

    abstract public void onCurrencyRateChanged(String fromCurrency, String toCurrency);

    abstract public void onRecordReset();

    /**
     * Decides the rows, defaults and type code of the form; read on first creation and again in
     * the category result and calculator clicks.
     */
    abstract public AddNewRecordActivity.RecordType getRecordType();

    abstract protected int getStatusBackground();

    abstract protected int getPriceColor();

    /**
     * Adapter for the field rows: reload builds items, titles and rowTypes for the current record
     * type, and getView binds them, switching the status row to check boxes.
     */
    class NewRecordListAdapter extends BaseAdapter {
        RowItem[] items;
        Bitmap[] icons;
        /**
         * Number of visible rows; each load method sets it to the full layout size, then to the
         * count left after hidden rows are dropped.
         */
        int count = 3;
        String[] titles = null;
        Context context;
        private LayoutInflater inflater;

        public NewRecordListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // Icons are decoded before reload because the account rows index into them.
            loadIcons();
            reload();
            clearRows();
        }

        private void loadIcons() {
            // Decoded once per adapter; every reload reuses them.
            icons = new Bitmap[]{
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.cash),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.card),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.bank),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.einvoice)
            };
        }

        void reload() {
            // Refreshes the fragment's shared account table, so new or renamed accounts show up in
            // icons and lookups.
            paymentList = DatabaseManager.getInstance().getAllPayments();

            if (recordType == AddNewRecordActivity.RecordType.EXPEND) {
                loadExpenseRows();
            }
            if (recordType == AddNewRecordActivity.RecordType.INCOME) {
                loadIncomeRows();
            }
            if (recordType == AddNewRecordActivity.RecordType.TRANSFER) {
                loadTransferRows();
            }
        }

        private void loadExpenseRows() {
            // Full expense layout: category, paying account, project, payee, period, remark,
            // status. Each row stays only if its show preference is true, and kept rows are packed
            // to the front.
            count = 7;
            int[] indices = new int[count];
            // Unused row ids are set to the sentinel first so a stale id from another layout never
            // matches.
            remarkRow = fromAccountRow = projectRow = payeeRow = periodRow =
                    accountRow = categoryRow = noRow;
            categoryRow = 0;
            indices[0] = 0;
            fromAccountRow = 1;
            indices[1] = 1;
            projectRow = 2;
            indices[2] = 2;
            payeeRow = 3;
            indices[3] = 3;
            periodRow = 4;
            indices[4] = 4;
            remarkRow = 5;
            indices[5] = 5;
            statusRow = 6;
            indices[6] = 6;

            RowItem[] rowItems = new RowItem[count];
            items = rowItems;
            Bitmap[] bitmaps = new Bitmap[count];
            titles = getResources().getStringArray(R.array.addnew_expense_title);
            // The order must match the titles array and the keys below, one entry per full-list
            // index.
            String[] values = new String[]{
                    record.getCategoryName() + " - " + record.getSubcategoryName(), sourceAccount,
                    projectName, payeeName, periodText, record.getRemark(), ""
            };
            bitmaps[categoryRow] = MoneyUtils.loadAssetBitmap(context, record.getIconPath());
            // getQuantity (the account kind) must return 0 to 3, the range of the four icons loaded in loadIcons.
            // Any other value throws ArrayIndexOutOfBoundsException.
            bitmaps[fromAccountRow] = icons[paymentList.getQuantity(findAccountIndex(sourceAccount))];
            bitmaps[periodRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.periodic);
            bitmaps[payeeRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.payee);
            bitmaps[projectRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.project);

            bitmaps[statusRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status);

            String[] keys = new String[]{showCategoryKey, showAccountKey, showProjectKey,
                    showPayeeKey, showPeriodKey, showRemarkKey, showStatusKey};
            SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(context);
            int newrowcount = 0;
            // Example: with SHOW_PROJECT_KEY false, payee moves to position 2 and rowTypes[2]
            // becomes 3.
            for (int i = 0; i < count; ++i) {
                if (sppd.getBoolean(keys[i], true)) {
                    items[newrowcount] = new RowItem();
                    items[newrowcount].setValues(titles[i], values[i], bitmaps[i]);
                    rowTypes[newrowcount] = indices[i];
                    ++newrowcount;
                }
            }
            count = newrowcount;
        }

        private void loadIncomeRows() {
            // Income layout mirrors expense but shows the receiving account and uses the payer key
            // and icon.
            count = 7;
            int[] ri = new int[count];
            remarkRow = fromAccountRow = projectRow = payeeRow = periodRow =
                    accountRow = categoryRow = noRow;
            categoryRow = 0;
            ri[0] = 0;
            accountRow = 1;
            ri[1] = 1;
            projectRow = 2;
            ri[2] = 2;
            payeeRow = 3;
            ri[3] = 3;
            periodRow = 4;
            ri[4] = 4;
            remarkRow = 5;
            ri[5] = 5;
            statusRow = 6;
            ri[6] = 6;

            items = new RowItem[count];
            Bitmap[] bitmaps = new Bitmap[count];
            titles = getResources().getStringArray(R.array.addnew_income_title);

            String[] values = new String[]{
                    record.getCategoryName() + " - " + record.getSubcategoryName(), destinationAccount,
                    projectName, payeeName, periodText, record.getRemark(), ""
            };
            bitmaps[categoryRow] = MoneyUtils.loadAssetBitmap(context, record.getIconPath());
            bitmaps[accountRow] = icons[paymentList.getQuantity(findAccountIndex(destinationAccount))];
            bitmaps[periodRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.periodic);
            bitmaps[payeeRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.payer);
            bitmaps[projectRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.project);

            bitmaps[statusRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.status);

            String[] keys = new String[]{showCategoryKey, showAccountKey, showProjectKey,
                    showPayerKey, showPeriodKey, showRemarkKey, showStatusKey};
            SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(context);
            int newrowcount = 0;
            for (int i = 0; i < count; ++i) {
                if (sppd.getBoolean(keys[i], true)) {
                    items[newrowcount] = new RowItem();
                    items[newrowcount].setValues(titles[i], values[i], bitmaps[i]);
                    rowTypes[newrowcount] = ri[i];
                    ++newrowcount;
                }
            }
            count = newrowcount;
        }

        private void loadTransferRows() {
            // Transfer layout: paying account, receiving account, fee, category, project, period,
            // remark, status; no payee row.
            titles = getResources().getStringArray(R.array.addnew_transfer_title);
            count = 8;
            items = new RowItem[count];
            Bitmap[] bitmaps = new Bitmap[count];
            int[] indices = new int[count];
            remarkRow = fromAccountRow = projectRow = payeeRow = periodRow =
                    accountRow = categoryRow = noRow;
            fromAccountRow = 0;
            indices[0] = 0;
            accountRow = 1;
            indices[1] = 1;
            feeRow = 2;
            indices[2] = 2;
            categoryRow = 3;
            indices[3] = 3;
            projectRow = 4;
            indices[4] = 4;
            periodRow = 5;
            indices[5] = 5;
            remarkRow = 6;
            indices[6] = 6;
            statusRow = 7;
            indices[7] = 7;

            // The fee row shows the note field, which holds the fee amount.
            String[] values = new String[]{
                    sourceAccount, destinationAccount, record.getNote(),
                    record.getCategoryName() + " - " + record.getSubcategoryName(), projectName,
                    periodText, record.getRemark(), ""
            };
            String iconName = record.getIconPath();
            bitmaps[categoryRow] = MoneyUtils.loadAssetBitmap(getActivity(), iconName);

            bitmaps[fromAccountRow] = icons[paymentList.getQuantity(
                    findAccountIndex(sourceAccount))];
            bitmaps[accountRow] = icons[paymentList.getQuantity(
                    findAccountIndex(destinationAccount))];
            bitmaps[periodRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.periodic);
            bitmaps[projectRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.project);
            bitmaps[feeRow] = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.fee);

            // Both account rows use showAccountKey, so they are shown or hidden together.
            String[] keys = new String[]{showAccountKey, showAccountKey, showFeeKey,
                    showCategoryKey, showProjectKey, showPeriodKey, showRemarkKey, showStatusKey};
            SharedPreferences sppd = PreferenceManager.getDefaultSharedPreferences(context);
            int newrowcount = 0;
            for (int i = 0; i < count; ++i) {
                if (sppd.getBoolean(keys[i], true)) {
                    items[newrowcount] = new RowItem();
                    items[newrowcount].setValues(titles[i], values[i], bitmaps[i]);
                    rowTypes[newrowcount] = indices[i];
                    ++newrowcount;
                }
            }
            count = newrowcount;
        }

        private void clearRows() {
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Items are addressed by position only, so the position itself is returned.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder holder;
            // Row views are reused; a new one gets its holder stored as its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_record_list, null);
                holder = new RowViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.statusLayout = (LinearLayout) convertView.findViewById(R.id.status_layout);
                holder.inAccountBox = (CheckBox) convertView.findViewById(R.id.in_account);
                holder.inBudgetBox = (CheckBox) convertView.findViewById(R.id.in_budget);
                holder.totalView = (TextView) convertView.findViewById(R.id.total);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }
            // bindRow resets visibility on every call because a reused view may have been the
            // status row before.
            holder = bindRow(holder, position);
            if (rowTypes[position] == statusRow) {
                bindCheckBoxes(holder);
            }
            return convertView;
        }

        private RowViewHolder bindRow(RowViewHolder holder, int position) {
            // Shows icon and value and hides the check-box layout, undoing any status-row state.
            holder.setRowVisible(true);
            holder.statusLayout.setVisibility(View.GONE);
            holder.nameView.setText(items[position].title);
            holder.totalView.setTextColor(ContextCompat.getColor(context, R.color.billgreen_free));
            holder.totalView.setText(items[position].amount);
            // The remark row has no icon; others show the bitmap prepared for their row.
            if (rowTypes[position] == remarkRow) {
                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageBitmap(items[position].bitmap);
            }
            return holder;
        }

        private void bindCheckBoxes(final RowViewHolder holder) {
            // The status row swaps icon and value for two check boxes; the budget box appears only
            // for expenses (type 20).
            holder.iconView.setVisibility(View.GONE);
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.totalView.setVisibility(View.GONE);
            if (record.getType() == 20) {
                holder.inBudgetBox.setVisibility(View.VISIBLE);
            } else {
                holder.inBudgetBox.setVisibility(View.GONE);
            }
            // Boxes start from record.isUnderLimit and isEven; a change to either recomputes the
            // flags from both.
            holder.inAccountBox.setChecked(record.isUnderLimit());
            holder.inBudgetBox.setChecked(record.isEven());
            CompoundButton.OnCheckedChangeListener watcher =
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
                            applyCheckState(holder);
                        }
                    };
            holder.inAccountBox.setOnCheckedChangeListener(watcher);
            holder.inBudgetBox.setOnCheckedChangeListener(watcher);
        }

        private void applyCheckState(final RowViewHolder holder) {
            // Flags encode both boxes: both checked 0, budget only 100, account only 1, neither
            // 101, that is 100 for an unchecked account box plus 1 for an unchecked budget box.
            if (holder.inBudgetBox.isChecked()) {
                if (holder.inAccountBox.isChecked()) {
                    record.setFlags(0);
                } else {
                    record.setFlags(100);
                }
            } else {
                if (holder.inAccountBox.isChecked()) {
                    record.setFlags(1);
                } else {
                    record.setFlags(101);
                }
            }
        }

        /**
         * Caches the row's child views so getView does not look them up again on reuse.
         */
        class RowViewHolder {
            TextView nameView;
            TextView totalView;
            ImageView iconView;
            LinearLayout statusLayout;
            CheckBox inAccountBox;
            CheckBox inBudgetBox;

            /**
             * Hidden parts use INVISIBLE, so they keep their space in the row.
             */
            void setRowVisible(boolean visible) {
                if (visible) {
                    totalView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    totalView.setVisibility(View.INVISIBLE);
                    iconView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Title, value text and icon for one visible row, filled once by setValues.
     */
    static class RowItem {
        String title;
        String amount;
        Bitmap bitmap;

        private RowItem() {
        }

        void setValues(String rtitle, String ramount, Bitmap rbitmap) {
            title = rtitle;
            amount = ramount;
            bitmap = rbitmap;
        }
    }
}
