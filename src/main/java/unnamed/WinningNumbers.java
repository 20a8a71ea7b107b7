/*
 * Holds one term's draw result as Gson fills it from the response JSON. Each private field is
 * bound to the JSON key in its @SerializedName, and the class has no setters, so values arrive
 * only through that deserialization. The public getters hand back the raw strings under other
 * names, and the sixth-prize keys are read as "extra" numbers. A key missing from the JSON leaves
 * its field null, as distinct from the "" the response sends for an unused slot.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * One term's winning numbers as the QryWinningList response gives them. The prize "names" are the
 * prize amounts. Unused number slots come as "".
 */
public class WinningNumbers {
    /**
     * Response status fields, returned as they are by getCode and getMsg; nothing here checks
     * them, so each caller decides whether the numbers are usable.
     */
    @SerializedName("code") private String code;
    @SerializedName("msg") private String msg;
    @SerializedName("superPrizeNo") private String superPrizeNo;
    /**
     * Up to three special-prize numbers; the first slot's JSON key has no numeric suffix, unlike
     * the next two.
     */
    @SerializedName("spcPrizeNo") private String spcPrizeNo;
    @SerializedName("spcPrizeNo2") private String spcPrizeNo2;
    @SerializedName("spcPrizeNo3") private String spcPrizeNo3;
    /**
     * Nine first-prize number slots, read through getFirstNumber1 to getFirstNumber9.
     */
    @SerializedName("firstPrizeNo1") private String firstPrizeNo1;
    @SerializedName("firstPrizeNo2") private String firstPrizeNo2;
    @SerializedName("firstPrizeNo3") private String firstPrizeNo3;
    @SerializedName("firstPrizeNo4") private String firstPrizeNo4;
    @SerializedName("firstPrizeNo5") private String firstPrizeNo5;
    @SerializedName("firstPrizeNo6") private String firstPrizeNo6;
    @SerializedName("firstPrizeNo7") private String firstPrizeNo7;
    @SerializedName("firstPrizeNo8") private String firstPrizeNo8;
    @SerializedName("firstPrizeNo9") private String firstPrizeNo9;
    /**
     * Six sixth-prize slots, exposed as getExtraNumber1 to getExtraNumber6.
     */
    @SerializedName("sixthPrizeNo1") private String sixthPrizeNo1;
    @SerializedName("sixthPrizeNo2") private String sixthPrizeNo2;
    @SerializedName("sixthPrizeNo3") private String sixthPrizeNo3;
    @SerializedName("sixthPrizeNo4") private String sixthPrizeNo4;
    @SerializedName("sixthPrizeNo5") private String sixthPrizeNo5;
    @SerializedName("sixthPrizeNo6") private String sixthPrizeNo6;
    /**
     * Prize amounts kept as unparsed strings; the get...PrizeName methods return these.
     */
    @SerializedName("superPrizeAmt") private String superPrizeAmt;
    @SerializedName("spcPrizeAmt") private String spcPrizeAmt;
    @SerializedName("firstPrizeAmt") private String firstPrizeAmt;
    @SerializedName("secondPrizeAmt") private String secondPrizeAmt;
    @SerializedName("thirdPrizeAmt") private String thirdPrizeAmt;
    @SerializedName("fourthPrizeAmt") private String fourthPrizeAmt;
    @SerializedName("fifthPrizeAmt") private String fifthPrizeAmt;
    @SerializedName("sixthPrizeAmt") private String sixthPrizeAmt;

    public String getCode() { return code; }
    public String getMsg() { return msg; }
    public String getSuperPrizeNumber() { return superPrizeNo; }
    public String getSpecialNumber1() { return spcPrizeNo; }
    public String getSpecialNumber2() { return spcPrizeNo2; }
    public String getSpecialNumber3() { return spcPrizeNo3; }
    public String getFirstNumber1() { return firstPrizeNo1; }
    public String getFirstNumber2() { return firstPrizeNo2; }
    public String getFirstNumber3() { return firstPrizeNo3; }
    public String getFirstNumber4() { return firstPrizeNo4; }
    public String getFirstNumber5() { return firstPrizeNo5; }
    public String getFirstNumber6() { return firstPrizeNo6; }
    public String getFirstNumber7() { return firstPrizeNo7; }
    public String getFirstNumber8() { return firstPrizeNo8; }
    public String getFirstNumber9() { return firstPrizeNo9; }
    /**
     * These return the sixthPrizeNo fields, so "extra" numbers and sixth-prize numbers are the
     * same slots.
     */
    public String getExtraNumber1() { return sixthPrizeNo1; }
    public String getExtraNumber2() { return sixthPrizeNo2; }
    public String getExtraNumber3() { return sixthPrizeNo3; }
    public String getExtraNumber4() { return sixthPrizeNo4; }
    public String getExtraNumber5() { return sixthPrizeNo5; }
    public String getExtraNumber6() { return sixthPrizeNo6; }
    public String getSuperPrizeName() { return superPrizeAmt; }
    public String getSpecialPrizeName() { return spcPrizeAmt; }
    public String getFirstPrizeName() { return firstPrizeAmt; }
    public String getSecondPrizeName() { return secondPrizeAmt; }
    public String getThirdPrizeName() { return thirdPrizeAmt; }
    public String getFourthPrizeName() { return fourthPrizeAmt; }
    public String getFifthPrizeName() { return fifthPrizeAmt; }
    public String getSixthPrizeName() { return sixthPrizeAmt; }
}
