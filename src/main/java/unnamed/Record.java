/*
 * Record holds one ledger entry: amount, category and subcategory, date, incoming and outgoing
 * payment, currency, time, location, flags and references. It also formats parts of itself for
 * display through MoneyUtils. The display constructors fill names and leave database ids at 0. The
 * id constructor fills ids and a PeriodInfo recurrence and leaves names null. Setters for amount,
 * amountToMain, categoryCode and memo store text reformatted by encode. clone() gives a shallow
 * copy that reset() can give new references.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 帳目
 */
public class Record implements Serializable, Cloneable {

    private int recordId;// 內部資料庫的ID
    private String amount;// 金額
    private String categoryCode;// 費用類別代碼
    private String memo;
    private String tag;
    private String label;
    private String categoryName;// 主分類
    private String subcategoryName;// 次分類
    private String date;
    private String inPaymentName;// 收入帳戶
    private String outPaymentName;// 支出帳戶
    private String remark;// 補充說明
    private String reference;
    private String extra;
    private String note;
    private String inPaymentNote;
    private String outPaymentLabel;
    private String currencyCode;// 貨幣代碼
    private String amountToMain;// 轉換成預設幣別金額
    private String receiptNum;// 發票號碼
    private double latitude;
    private double longitude;
    /**
     * Expected as HHMM. The display constructors overwrite this default with their time argument,
     * and setTimeText pads three-digit text.
     */
    private String timeText = "";// HHMM
    private String iconPath;
    private int type;// record type
    private int flags;
    private String accountRef;
    private String receiptRef;
    /**
     * Null means no recurrence; resolvePaymentName and getPaymentMethod read it.
     */
    PeriodInfo paymentMethod = null;
    public boolean flagged;
    public double balance;
    /**
     * Starts at 0 in every constructor and is set only from outside.
     */
    public int sortOrder = 0;
    private int categoryId = 0;// 主分類的資料庫代碼
    private int subcategoryId = 0;// 次分類的資料庫代碼
    private int accountId = 0;
    private int inPaymentId = 0;// 收入帳戶代碼
    private int outPaymentId = 0;// 支出帳戶代碼
    private int typeCode = 0;
    private long startTime = 0L;
    private long endTime = 0L;

    public int getId() {
        return recordId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getMemo() {
        return memo;
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSubcategoryName() {
        return subcategoryName;
    }

    /**
     * Example: "Food" and "Lunch" → "Food - Lunch". A null name shows as "null".
     */
    public String getCategoryPath() {
        return categoryName + " - " + subcategoryName;
    }

    public String getDate() {
        return date;
    }

    public String getOutPaymentLabel() {
        return outPaymentLabel;
    }

    public String getInPaymentNote() {
        return inPaymentNote;
    }

    /**
     * The stored date text is parsed by MoneyUtils.parseCalendar, then formatted as yyyy-MM-dd.
     */
    public String getFormattedDate() {
        return (String) DateFormat.format("yyyy-MM-dd", MoneyUtils.parseCalendar(date));
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public int getAccountId() {
        return accountId;
    }


    public int getInPaymentId() {
        return inPaymentId;
    }

    public int getOutPaymentId() {
        return outPaymentId;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * weekDays supplies the day names MoneyUtils.dayNameOf chooses from. The result is the
     * formatted yyyyMMdd date followed by the day name in parentheses.
     */
    public String getDateLabel(String[] weekDays) {
        Calendar c = MoneyUtils.parseCalendar(date);
        String dayName = MoneyUtils.dayNameOf(c, weekDays);
        return MoneyUtils.formatDateString((String) DateFormat.format("yyyyMMdd", c)) + " (" + dayName + ")";
    }

    /**
     * Null or empty text gives "". Examples: "1430" → hour 14, minute 30 → "PM 02:30"; "1200" →
     * "PM 12:00"; "0005" → hour 0 → "AM 12:05"; "0930" → "AM 09:30".
     */
    public String getFormattedTime() {
        String time = "";
        if (timeText != null && !timeText.equals("")) {
            int hour = MoneyUtils.parseIntSafe(timeText) / 100;
            int min = MoneyUtils.parseIntSafe(timeText) % 100;

            if (hour > 12) {
                time = "PM " + String.format("%02d", hour - 12);
            } else if (hour == 12) {
                time = "PM " + String.format("%02d", hour);
            } else if (hour == 0) {
                time = "AM 12";
            } else {
                time = "AM " + String.format("%02d", hour);
            }
            time += ":" + String.format("%02d", min);
        }
        return time;

    }

    /**
     * Puts the time on a second line, and adds nothing when there is no time.
     */
    public String getDateWithTimeLines(String[] weekDays) {
        String result = getDateLabel(weekDays);

        if (timeText != null && !timeText.equals("")) {
            result += "\n" + getFormattedTime();
        }
        return result;
    }

    /**
     * Same as getDateWithTimeLines, but with a space before the time instead of a newline.
     */
    public String getDateWithTimeInline(String[] weekDays) {
        String result = getDateLabel(weekDays);

        if (timeText != null && !timeText.equals("")) {
            result += " " + getFormattedTime();
        }
        return result;
    }

    public String getInPaymentName() {
        return inPaymentName;
    }


    public String getOutPaymentName() {
        return outPaymentName;
    }

    /**
     * type 10 → inPaymentName, type 20 → outPaymentName; any other type shows both as "out >> in".
     */
    public String getPaymentLabel() {
        if (type == 10) {
            return inPaymentName;
        } else if (type == 20) {
            return outPaymentName;
        } else {
            return outPaymentName + " >> " + inPaymentName;
        }
    }



    public String getRemark() {
        return remark;
    }

    public String getReference() {
        return reference;
    }

    public String getNote() {
        return note;
    }

    public String getExtra() {
        return extra;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }


    /**
     * An empty code gives "" without calling MoneyUtils.
     */
    public String getCurrencySymbol() {
        return currencyCode.equals("") ? "" : MoneyUtils.currencySymbol(currencyCode);
    }

    public String getCurrencyName() {
        return currencyCode.equals("") ? "" : MoneyUtils.currencySymbolWithSpace(currencyCode);
    }

    public String getAmountToMain() {
        return amountToMain;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTimeText() {
        return timeText;
    }


    public int getType() {
        return type;
    }


    public String getIconPath() {
        return iconPath;
    }


    public int getFlags() {
        return flags;
    }

    public PeriodInfo getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Both checks read only flags, e.g. flags 42 → under the limit and even; 101 → neither.
     */
    public boolean isUnderLimit() {
        return flags < 100;
    }

    public boolean isEven() {
        return flags % 2 == 0;
    }

    public String getAccountRef() {
        return accountRef;
    }

    public String getReceiptRef() {
        return receiptRef;
    }

    public String getReceiptNum() {
        return receiptNum;
    }


    /**
     * Sets display names only. categoryId, subcategoryId and the payment ids stay 0, paymentMethod
     * stays null, and items_json goes to extraInfo.
     */
    public Record(int id, String money, String category, String subcategory,
                  String date, String in, String out, String remark, String currency_code,
                  String amount_to_main, String receipt, double lat, double lng,
                  String items_json, String time, int type, String attached_image) {

        recordId = id;
        amount = money;
        categoryName = category;
        subcategoryName = subcategory;
        this.date = date;
        inPaymentName = in;
        outPaymentName = out;
        this.remark = remark;
        currencyCode = currency_code;
        amountToMain = amount_to_main;
        receiptNum = receipt;
        latitude = lat;
        longitude = lng;
        extraInfo = items_json;
        timeText = time;
        this.type = type;
        iconPath = attached_image;
    }


    /**
     * Same as the 17-argument constructor, plus inPaymentNote and flags.
     */
    public Record(int id, String money, String category, String subcategory,
                  String date, String in, String out, String remark, String currency_code,
                  String amount_to_main, String receipt, double lat, double lng,
                  String items_json, String time, int type, String attached_image,
                  String inPaymentNote, int flags) {

        recordId = id;
        amount = money;
        categoryName = category;
        subcategoryName = subcategory;
        this.date = date;
        inPaymentName = in;
        outPaymentName = out;
        this.remark = remark;
        currencyCode = currency_code;
        amountToMain = amount_to_main;
        receiptNum = receipt;
        latitude = lat;
        longitude = lng;
        extraInfo = items_json;
        timeText = time;
        this.type = type;
        iconPath = attached_image;
        this.inPaymentNote = inPaymentNote;
        this.flags = flags;
    }

    /**
     * Has no initializer, so the values assigned by the constructors above stay in place.
     */
    private String extraInfo;

    /**
     * Fills ids and the recurrence. recordId stays 0, names stay null, timeText keeps "", and the
     * int start and end arguments widen to long.
     */
    public Record(String money, String amountToTreasury, String date,
                  int subcategoryId, int accountId, int inPaymentId,
                  int outPaymentId, int categoryId, String currencyCode, String remark,
                  PeriodInfo periodicityArg, int companionIdArg, int startDateArg, int endDateArg) {
        amount = money;
        amountToMain = amountToTreasury;
        this.date = date;
        this.subcategoryId = subcategoryId;
        this.accountId = accountId;
        this.inPaymentId = inPaymentId;
        this.outPaymentId = outPaymentId;
        this.categoryId = categoryId;
        this.currencyCode = currencyCode;
        this.remark = remark;
        paymentMethod = periodicityArg;
        typeCode = companionIdArg;
        startTime = startDateArg;
        endTime = endDateArg;
    }

    /**
     * Defaults: both amounts "0", other strings "", coordinates 0 and type 0. The id-taking
     * overload differs only in its id.
     */
    public Record() {
        this(0, "0", "", "", "", "", "", "", "", "0", ""
                , 0, 0, "", "", 0, "");
    }

    public Record(int id) {
        this(id, "0", "", "", "", "", "", "", "", "0", ""
                , 0, 0, "", "", 0, "");
    }

    public void setId(int id) {
        recordId = id;
    }

    /**
     * Amount-like text goes through NumberFormatter.formatWithDecimals with 9 decimals before it
     * is stored.
     */
    String encode(String s) {
        return NumberFormatter.formatWithDecimals(s, 9);
    }

    /**
     * Stores the encode result, so getAmount returns the formatted text rather than the input.
     */
    public void setAmount(String amount) {
        this.amount = encode(amount);

    }

    /**
     * Null is stored as null without formatting; setMemo below follows the same rule.
     */
    public void setCategoryCode(String categoryCode) {
        if (categoryCode == null) {
            this.categoryCode = null;
        } else {
            this.categoryCode = encode(categoryCode);
        }


    }

    public void setMemo(String memo) {
        if (memo == null) {
            this.memo = null;
        } else {
            this.memo = encode(memo);
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }


    public void setSubcategoryName(String subcategoryName) {
        this.subcategoryName = subcategoryName;
    }


    public void setDate(String date) {
        this.date = date;
    }


    public void setInPaymentName(String inPayment) {
        inPaymentName = inPayment;
    }


    public void setOutPaymentName(String outPayment) {
        outPaymentName = outPayment;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReference(String ref) {
        reference = ref;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setInPaymentNote(String ref) {
        inPaymentNote = ref;
    }

    public void setPaymentMethod(PeriodInfo performance) {
        paymentMethod = performance;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setSubcategoryId(int subcategoryId) {
        this.subcategoryId = subcategoryId;
    }


    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }


    public void setInPaymentId(int inPaymentId) {
        this.inPaymentId = inPaymentId;
    }


    public void setOutPaymentId(int outPaymentId) {
        this.outPaymentId = outPaymentId;
    }


    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Formatted by encode like amount.
     */
    public void setAmountToMain(String amountToMain) {
        this.amountToMain = encode(amountToMain);
    }


    /**
     * Example: "930" becomes "0930", so getFormattedTime reads hour 9. Null and text of other
     * lengths are stored unchanged.
     */
    public void setTimeText(String timeText) {
        this.timeText = timeText != null && timeText.length() == 3 ?
                "0" + timeText : timeText;
    }


    public void setReceiptNum(String receiptNum) {
        this.receiptNum = receiptNum;
    }

    public void setAccountRef(String accountRef) {
        this.accountRef = accountRef;
    }

    public void setReceiptRef(String refReceiptArg) {
        this.receiptRef = refReceiptArg;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    /**
     * Describes the recurrence when one is set; otherwise returns the caller's fallback.
     */
    public String resolvePaymentName(Context context, String fallback) {
        return paymentMethod != null ?
                MoneyUtils.describeRecurrence(context, paymentMethod) : fallback;
    }


    public void setTypeCode(int type) {
        typeCode = type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Lists only some fields; ids other than the two payment ids are left out.
     */
    @Override
    public String toString() {
        return "Record [id=" + recordId + ", amount=" + amount
                + ", amount_to_main= " + amountToMain
                + ", category=" + categoryName + ", subcategory="
                + subcategoryName + ", type=" + type
                + ", inPaymentId=" + inPaymentId + ", in_payment="
                + inPaymentName + ", outPaymentId=" + outPaymentId
                + ", out_payment=" + outPaymentName + ", currency_code="
                + currencyCode + ", date=" + date + ", receipt_num="
                + receiptNum + ", remark=" + remark + ", icon_path="
                + iconPath + "]";
    }

    /**
     * Object.clone copies field by field, so a copy shares paymentMethod with its source. Record
     * implements Cloneable, so super.clone() does not throw CloneNotSupportedException.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Gives inPaymentNote a freshly generated id and clears both references. A clone then stops
     * sharing those values with its source.
     */
    public void reset() {
        setInPaymentNote(MoneyUtils.generateId());
        setAccountRef(null);
        setReceiptRef(null);
    }
}
