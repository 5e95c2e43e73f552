/*
 * Loads the deal's coupon availability on a background task, fills the quantity spinner from it
 * and only then enables the pay button. A tap on pay checks the card number, then the expiry, then
 * the CVC, and asks Stripe for a token only when all three pass. Success stores the token id, deal
 * and quantity in WutApplication and finishes with RESULT_OK; no coupons or a Stripe error shows a
 * toast and finishes with RESULT_CANCELED. Each change of the quantity selection recomputes the
 * total from the deal's price.
 */
package it.calbenia.audia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import it.calbenia.audia.R;
import it.calbenia.audia.core.Utility;
import it.calbenia.audia.core.WutApplication;
import it.calbenia.audia.model.CheckCouponAvailability;
import it.calbenia.audia.model.Deal;
import it.calbenia.audia.model.PaymentForm;
import it.calbenia.audia.model.TokenList;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Card payment of a paid deal. Started for result by DealDetailFragment with the extras "title" and
 * "deal"; on payment it fills WutApplication's payment fields and returns RESULT_OK with "result" 1.
 */
public class PaymentActivity extends AppCompatActivity implements PaymentForm, TokenList {

    /**
     * Read from the "deal" extra; its price drives the total, and it is passed to the availability
     * check and stored in WutApplication on success.
     */
    Deal mDeal;
    EditText mTxtCardNumber;
    EditText mTxtExpMonth;
    EditText mTxtExpYear;
    EditText mTxtCvc;
    Spinner mSpinnerQuantity;
    TextView mTxtTotal;
    Button mBtnPay;
    ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);
        setTitle(getIntent().getStringExtra("title"));
        mDeal = getIntent().getParcelableExtra("deal");

        mTxtCardNumber = (EditText) findViewById(R.id.cardNumber);
        mTxtExpMonth = (EditText) findViewById(R.id.expMonth);
        mTxtExpYear = (EditText) findViewById(R.id.expYear);
        mTxtCvc = (EditText) findViewById(R.id.cvc);
        mSpinnerQuantity = (Spinner) findViewById(R.id.quantity);
        mTxtTotal = (TextView) findViewById(R.id.paymentTotal);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mBtnPay = (Button) findViewById(R.id.btnPay);
        // Stays off until the spinner has items, because getQuantity unboxes the selected item and
        // an empty spinner has none.
        mBtnPay.setEnabled(false);
        mBtnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        mSpinnerQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The price times the selected quantity, formatted as euros in the Italian style;
                // for example, a price of 12.5 and a quantity of 3 show 37.5.
                mTxtTotal.setText(getString(R.string.payment_total,
                        NumberFormat.getCurrencyInstance(Locale.ITALY).format(mDeal.price * getQuantity())));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Started once per creation, and pay stays disabled until it has finished.
        new LoadAvailabilityTask().execute();
    }

    /**
     * The quantity offered goes from 1 to what the user may still buy, bounded by the stock left.
     */
    private class LoadAvailabilityTask extends AsyncTask<Void, Void, CheckCouponAvailability> {

        @Override
        protected CheckCouponAvailability doInBackground(Void... params) {
            // Runs off the UI thread, so the check's network or disk work does not block the form.
            return Utility.checkCoupon(mDeal);
        }

        @Override
        protected void onPostExecute(CheckCouponAvailability availability) {
            mProgressBar.setVisibility(View.GONE);
            // Stays 0 when the deal is out of date or has no coupons, which falls into the
            // no-coupons exit below.
            int max = 0;
            if (!availability.isDealOutOfDate && availability.areCouponsAvailable) {
                // The smaller of the stock left and the user's remaining allowance; with 10 left,
                // a limit of 5 and 2 already bought, this gives min(10, 3) = 3 and the spinner
                // offers 1, 2 and 3.
                max = Math.min(availability.remainingCoupons,
                        availability.couponAvailabilityNumber - availability.numberOfCouponsAlreadyBought);
            }
            // This also catches a negative allowance, when the user has already bought more than
            // the limit.
            if (max < 1) {
                notPaid(getString(R.string.payment_no_coupons));
                return;
            }
            ArrayList<Integer> quantities = new ArrayList<Integer>();
            for (int i = 1; i <= max; i++) {
                quantities.add(i);
            }
            ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(PaymentActivity.this,
                    android.R.layout.simple_spinner_item, quantities);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerQuantity.setAdapter(adapter);
            mBtnPay.setEnabled(true);
        }
    }

    private int getQuantity() {
        return (Integer) mSpinnerQuantity.getSelectedItem();
    }

    /**
     * Checks the form and, only when every field is valid, asks Stripe for a card token.
     */
    private void pay() {
        // Only the first field that fails gets the error and the focus, so the checks run in form
        // order.
        if (!isValidCardNumber(getCardNumber())) {
            mTxtCardNumber.setError(getString(R.string.payment_error_card_number));
            mTxtCardNumber.requestFocus();
            return;
        }
        Integer month = getExpMonth();
        Integer year = getExpYear();
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the + 1; in the fifth month of this year, an expiry
        // of 4 this year is refused and 5 is accepted.
        if (month == null || year == null || month < 1 || month > 12 || year < thisYear
                || (year == thisYear && month < now.get(Calendar.MONTH) + 1)) {
            mTxtExpMonth.setError(getString(R.string.payment_error_expiry));
            mTxtExpMonth.requestFocus();
            return;
        }
        // Three or four digits after trimming; the same trimmed value goes to the Card.
        if (!getCvc().matches("\\d{3,4}")) {
            mTxtCvc.setError(getString(R.string.payment_error_cvc));
            mTxtCvc.requestFocus();
            return;
        }

        // Disabled so that a second tap cannot ask for another token while one is pending; both
        // callbacks finish the activity, so the button is not enabled again.
        mBtnPay.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        // Uses the month and the four-digit year already parsed and checked above.
        Card card = new Card(getCardNumber(), month, year, getCvc(), getCurrency());
        new Stripe().createToken(card, new TokenCallback() {
            @Override
            public void onError(Exception error) {
                notPaid(getString(R.string.payment_failed, error.getMessage()));
            }

            @Override
            public void onSuccess(Token token) {
                addToList(token);
            }
        });
    }

    /**
     * 13 to 19 digits whose Luhn checksum is a multiple of 10.
     */
    private static boolean isValidCardNumber(String number) {
        // Spaces and hyphens are already gone (see getCardNumber), so only 13 to 19 plain digits
        // reach the checksum.
        if (!number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            // Walks from the rightmost digit and doubles every second one, taking 9 from results
            // above 9; for 4242424242424242 that is eight 2s (16) plus eight doubled 4s (64), so
            // 80 % 10 = 0 and the number passes.
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    @Override
    public void addToList(Token token) {
        // Set before setResult and finish, so the values are in place when the result is
        // delivered.
        WutApplication.responseCharge = token.getId();
        WutApplication.deal = mDeal;
        WutApplication.quantity = getQuantity();
        setResult(RESULT_OK, new Intent().putExtra("result", 1));
        finish();
    }

    /**
     * The shared exit for no coupons and for a Stripe error: a long toast with the message, then a
     * cancelled result.
     */
    private void notPaid(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public Integer getExpMonth() {
        // Null for empty or non-digit text, which pay reports as an invalid expiry.
        return parseInteger(mTxtExpMonth);
    }

    @Override
    public Integer getExpYear() {
        Integer year = parseInteger(mTxtExpYear);
        // A two-digit year means this century, e.g. 27 is 2027.
        return year != null && year < 100 ? year + 2000 : year;
    }

    @Override
    public String getCvc() {
        return mTxtCvc.getText().toString().trim();
    }

    @Override
    public String getCardNumber() {
        // Strips whitespace and hyphens, so "4242 4242-4242 4242" becomes 16 digits before the
        // Luhn check.
        return mTxtCardNumber.getText().toString().replaceAll("[\\s-]", "");
    }

    @Override
    public String getCurrency() {
        // Passed to the Card as the lower-case code "eur", matching the euro formatting of the
        // total.
        return "eur";
    }

    private static Integer parseInteger(EditText pField) {
        String text = pField.getText().toString().trim();
        // isDigitsOnly rejects signs and letters, so "-3" or "12a" gives null instead of a number.
        if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
            return null;
        }
        return Integer.valueOf(text);
    }
}
