/*
 * Reads the card number from the field's text and answers two questions about it. Both checks go
 * through getDigits, which drops every '-' and trims the ends; other separators, such as inner
 * spaces, remain and make the number fail. isValid checks length, digits and the Luhn sum, and
 * getCardType picks a brand from the first two and first four digits.
 */
package tenant.ourproperty.com.ourtenant;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The card number field. The text may hold '-' between digit groups; the checks below read the
 * digits only.
 */
public class EditTextCard extends AppCompatEditText {

    public EditTextCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String getDigits() {
        // Example: "4111-1111-1111-1111" becomes "4111111111111111".
        return getText().toString().replace("-", "").trim();
    }

    /**
     * True when the digits are 13 to 19 long, all digits, and pass the Luhn check.
     */
    public boolean isValid() {
        String number = getDigits();
        if (number.length() < 13 || number.length() > 19) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        // Walks from the rightmost digit, doubling every second one, and a doubled value above 9
        // loses 9, so 7 becomes 14 and then 5. For 4111111111111111: eight undoubled ones give 8,
        // seven doubled ones give 14 and the doubled leading 4 gives 8, for 30 in total. That
        // divides by 10, so the number is valid.
        for (int i = number.length() - 1; i >= 0; i--) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
            int digit = c - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    /**
     * The brand of the number by its leading digits: "Visa", "MasterCard", "American Express",
     * "Diners Club", "Discover" or "JCB"; "Unknown" for any other number or one shorter than four digits.
     */
    public String getCardType() {
        String number = getDigits();
        // The whole text must be at least four digits, so both prefixes below can be parsed. The
        // order of the tests decides the brand; for example, 3530 gives prefix2 35 and prefix4
        // 3530, which falls only in the JCB range.
        if (!number.matches("[0-9]{4,}")) {
            return "Unknown";
        }
        int prefix2 = Integer.parseInt(number.substring(0, 2));
        int prefix4 = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "Visa";
        } else if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) {
            return "MasterCard";
        } else if (prefix2 == 34 || prefix2 == 37) {
            return "American Express";
        } else if ((prefix4 >= 3000 && prefix4 <= 3059) || prefix2 == 36 || prefix2 == 38) {
            return "Diners Club";
        } else if (prefix4 == 6011 || prefix2 == 65 || (prefix4 >= 6440 && prefix4 <= 6499)) {
            return "Discover";
        } else if (prefix4 >= 3528 && prefix4 <= 3589) {
            return "JCB";
        }
        return "Unknown";
    }
}
