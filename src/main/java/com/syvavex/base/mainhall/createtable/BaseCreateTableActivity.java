/*
 * Lets the user choose options for a new game table and hands them back to the caller as the
 * activity result. onCreate loads a starting TableOptions object, builds one selector row per
 * option, and each row's listener writes straight into that shared object. For players with money
 * access, a terms checkbox and a fee dialog set the table cost. Other players see a
 * ticket-purchase button instead. The order of setup matters: options must be loaded before the
 * rows read them, and the rated row must exist before the checkbox listener can touch it.
 * createTableClick saves the final options as the next defaults and returns them.
 */
package com.syvavex.base.mainhall.createtable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.support.WebViewActivity;
import com.zenberel.utils.Serializer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCreateTableActivity extends BaseActivity {
    TCPClient client;

    private LinearLayout optionsContainer;
    protected LinearLayout topOptionsContainer;
    protected LinearLayout middleOptionsContainer;
    protected LinearLayout bottomOptionsContainer;
    /**
     * The single options object that every selector listener changes in place; createTableClick
     * saves and returns this same instance.
     */
    private TableOptions currentTableOptions;
    protected Button feeButton;
    private ViewGroup feeContainer;
    protected ViewGroup buyTicketsContainer;
    private Button termsButton;
    protected CheckBox termsReadCheckBox;
    /**
     * Kept so the fee checkbox can force the game to rated and lock the row while a paid table is
     * chosen.
     */
    protected BooleanValueSelectorView ratedGame;

    /**
     * Filled only for tournaments, from intent extras; ruleTime overrides the stored time per move
     * in setTimePerMove.
     */
    protected String rulePoints = null, ruleTime = null, ruleGameType = null;

    protected TicketPurchase ticketPurchase;
    protected IntegerValueSelectorView timePerMoveView;

    public static final String INTENT_EXTRA_DEFAULT_OPTIONS = "DEFAULT_OPTIONS";
    public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";

    /**
     * Options passed in the intent take precedence over those saved by a previous
     * createTableClick, and a fresh default object is used when neither exists.
     */
    private TableOptions getDefaultTableOptions() {
        TableOptions restored = null;
        if (getIntent().hasExtra(INTENT_EXTRA_DEFAULT_OPTIONS)) {
            restored = (TableOptions) getIntent().getSerializableExtra(INTENT_EXTRA_DEFAULT_OPTIONS);
        }
        else
        {
            restored = (TableOptions) Serializer.restoreFromFile(this, "defaultTableOptions");
        }
        if (restored == null)
        {
            restored = createNewTableOptions();
        }
        // Cost is always reset, so a paid table saved last time still opens as free and the user
        // must tick the terms checkbox again to pay.
        restored.cost = 0;

        return restored;
    }

    protected TableOptions createNewTableOptions() {
        return new TableOptions.Builder().create();
    }

    private void saveDefaultTableOptions(TableOptions table) {
        Serializer.serializeToFile(this, table, "defaultTableOptions");
    }

    protected TableOptions getCurrentTableOptions() {
        return currentTableOptions;
    }

    protected IntegerValueSelectorView addIntegerValueSelector(
            LinearLayout middleOptionsContainer,
            String label,
            List<NamedInteger> possibleValues,
            NamedInteger selectedValue,
            IntegerValueSelectorView.OnIntegerValueSelectedListener listener) {
        // This overload passes false as the view's third constructor argument, where the other
        // overload passes its enabled argument.
        IntegerValueSelectorView view = new IntegerValueSelectorView(this, null, false);
        view.setLabel(label);
        view.setPossibleValues(possibleValues);
        view.setSelectedValue(selectedValue);
        view.setListener(listener);
        middleOptionsContainer.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return view;
    }

    protected IntegerValueSelectorView addIntegerValueSelector(
            LinearLayout middleOptionsContainer,
            String label,
            List<NamedInteger> possibleValues,
            NamedInteger selectedValue,
            IntegerValueSelectorView.OnIntegerValueSelectedListener listener, boolean enabled) {
        IntegerValueSelectorView view = new IntegerValueSelectorView(this, null, enabled);
        view.setLabel(label);
        view.setPossibleValues(possibleValues);
        view.setSelectedValue(selectedValue);
        view.setListener(listener);
        middleOptionsContainer.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return view;
    }

    protected BooleanValueSelectorView addBooleanValueSelector(
            LinearLayout middleOptionsContainer,
            NamedBoolean namedBoolean,
            BooleanValueSelectorView.OnBooleanValueSelectedListener listener) {
        BooleanValueSelectorView view = new BooleanValueSelectorView(this, null);
        view.setNamedBoolean(namedBoolean);
        view.setListener(listener);
        middleOptionsContainer.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return view;
    }

    /**
     * Returns the first option whose price is at least cost, else the last one; for prices 0, 4,
     * 10 a cost of 5 gives the 10 option and a cost of 20 also gives the 10 option.
     */
    private Player.PriceOption getPriceOptionByCost(List<Player.PriceOption> priceOptions, int cost){
        for(int i = 0; i < priceOptions.size(); i++){
            Player.PriceOption priceOption = priceOptions.get(i);
            if(priceOption.price >= cost){
                return priceOption;
            }
        }
        // Reached when no price is high enough; the last entry in the list is used.
        return priceOptions.get(priceOptions.size()-1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup when the base activity has already decided to finish, so no layout or
        // listeners are built.
        if (isFinishing()) return;

        ticketPurchase = new TicketPurchase(this);

        client = getConnectManager().getTcpClient();
        // A tournament in the data provider switches the layout and the rules for the rated,
        // ladder and fee options.
        boolean isTournament = client.getDataProvider().getTournament() != null;

        if (isTournament) {
            setContentView(R.layout.create_tournament_table_layout);
            Intent intent = getIntent();
            rulePoints = intent.getStringExtra("RULE_POINTS");
            ruleTime = intent.getStringExtra("RULE_TIME");
            ruleGameType = intent.getStringExtra("RULE_GAMETYPE");
        } else {
            setContentView(R.layout.create_table_layout);
        }
        // Must come before the option rows are built, because each row reads its starting value
        // from these options.
        currentTableOptions = getDefaultTableOptions();

        optionsContainer = findViewById(R.id.optionsContainer);

        topOptionsContainer = optionsContainer.findViewById(R.id.topOptionsContainer);
        middleOptionsContainer = optionsContainer.findViewById(R.id.middleOptionsContainer);
        bottomOptionsContainer = optionsContainer.findViewById(R.id.bottomOptionsContainer);

        // The rated row is created before setCurrentContainer, whose checkbox listener calls
        // setValue and setEnabled on ratedGame.
        getRatedOptions(isTournament);

        getInviteOptions();

        getLadderOptions(isTournament);

        getDisallowWatchers();

        setTimePerMove();

        feeContainer = findViewById(R.id.feeContainer);
        buyTicketsContainer = findViewById(R.id.buyTicketsContainer);

        termsButton = findViewById(R.id.termsButton);
        feeButton = findViewById(R.id.feeButton);
        termsReadCheckBox = findViewById(R.id.termsReadCheckbox);

        // Runs last, because it needs the fee, ticket and terms views found just above.
        setCurrentContainer(isTournament);
    }

    private void setTimePerMove() {
        String min = getString(R.string.min);

        List<NamedInteger> timePerMove = new ArrayList<>();
        timePerMove.add(new NamedInteger(20, "1/3 " + min));
        timePerMove.add(new NamedInteger(30, "1/2 " + min));
        timePerMove.add(new NamedInteger(60, "1 " + min));
        timePerMove.add(new NamedInteger(120, "2 " + min));

        // A tournament rule replaces the stored time; Integer.valueOf throws NumberFormatException
        // if the extra is not a decimal number.
        if (ruleTime != null) getCurrentTableOptions().timePerMove = Integer.valueOf(ruleTime);

        // Falls back to the first entry when the stored time is not in the list
        NamedInteger defaultTime = timePerMove.get(0);
        NamedInteger selectedValue = defaultTime;
        // A stored time of 60 matches the third entry, so the selector opens on "1 min".
        for (NamedInteger integer : timePerMove) {
            if (integer.getVal() == getCurrentTableOptions().timePerMove) {
                selectedValue = integer;
                break;
            }
        }
        timePerMoveView = addIntegerValueSelector(bottomOptionsContainer, getString(R.string.create_table_time_per_move), timePerMove, selectedValue, new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
            @Override
            public void onIntegerValueSelected(NamedInteger selectedValue) {
                getCurrentTableOptions().timePerMove = selectedValue.getVal();
            }
        });
    }

    private void getDisallowWatchers() {
        // This row always starts unchecked, whatever noWatchers holds in the loaded options; the
        // field changes only when the user toggles the row.
        BooleanValueSelectorView view = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(false, getString(R.string.create_table_disallow_watchers)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
            @Override
            public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                getCurrentTableOptions().noWatchers = selectedValue.getVal();
            }
        });
        // Players without money access see the row greyed out with a reason shown under it.
        if (!HTTPClient.getInstance().currentUserInfo.isMoneyPlayer()){
            view.setEnabled(false);
            view.setReason(getString(R.string.create_table_no_watchers_for_ticket_player_dialog_title));
        }
    }

    private void getLadderOptions(boolean isTournament) {
        if (isTournament) {
            // In tournaments ladder is forced off, the row is disabled, and its listener writes
            // false again if it fires.
            getCurrentTableOptions().ladder = false;
            final BooleanValueSelectorView ladder = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(
                    getCurrentTableOptions().ladder,
                    getString(R.string.create_table_ladder)
            ), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                @Override
                public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                    getCurrentTableOptions().ladder = false;
                }
            });
            ladder.setEnabled(false);
        } else {
            addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(
                    getCurrentTableOptions().ladder,
                    getString(R.string.create_table_ladder)
            ), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                @Override
                public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                    getCurrentTableOptions().ladder = selectedValue.getVal();
                }
            });
        }
    }

    private void getInviteOptions() {
        addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(
                getCurrentTableOptions().inviteOnly,
                getString(R.string.create_table_on_invitation_only)
        ), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
            @Override
            public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                getCurrentTableOptions().inviteOnly = selectedValue.getVal();
            }
        });
    }

    private void getRatedOptions(boolean isTournament) {
        if (isTournament) {
            // In tournaments the rated flag depends on getAccTournament: when true it starts off
            // but the user may change it; otherwise it is forced on and the row is locked.
            if (MainHallActivity.Companion.getInstance().getAccTournament()){
                getCurrentTableOptions().ratingGame = false;
                ratedGame = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(
                        getCurrentTableOptions().ratingGame,
                        getString(R.string.create_table_rated_game)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                    @Override
                    public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                        getCurrentTableOptions().ratingGame = selectedValue.getVal();
                    }
                });
            } else {
                getCurrentTableOptions().ratingGame = true;
                ratedGame = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(
                        getCurrentTableOptions().ratingGame,
                        getString(R.string.create_table_rated_game)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                    @Override
                    public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                        // Writes true whatever the checkbox shows, so ratingGame stays on in this
                        // branch.
                        getCurrentTableOptions().ratingGame = true;
                    }
                });
                ratedGame.setEnabled(false);
            }
        } else {
            ratedGame = addBooleanValueSelector(middleOptionsContainer, new NamedBoolean(
                    getCurrentTableOptions().ratingGame,
                    getString(R.string.create_table_rated_game)), new BooleanValueSelectorView.OnBooleanValueSelectedListener() {
                @Override
                public void onBooleanValueSelected(NamedBoolean selectedValue, CompoundButton buttonView) {
                    getCurrentTableOptions().ratingGame = selectedValue.getVal();
                }
            });
        }
    }

    private void setCurrentContainer(boolean isTournament) {

        Player player = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();

        // Only money players get the fee controls; everyone else gets the ticket-purchase section,
        // with the button disabled for guests.
        if (player != null && player.isMoneyPlayer()) {
            buyTicketsContainer.setVisibility(View.GONE);

            List<Player.PriceOption> pricesOptions = player.getAvailablePriceOptions(isTournament);

            int minTicket = 0;
            // Outside tournaments the default ticket is the option priced 4; in tournaments it is
            // the option priced 0. If no price matches, index 0 is used.
            if (!isTournament) minTicket = 4;
            selectedMinimumTicket(pricesOptions, 0, minTicket);

            onTermsButton();

            // The checkbox listener is already registered at this point, so changing the checked
            // state here also runs its branch. Unchecking resets cost and clears the fee button.
            if (getCurrentTableOptions().cost == 0) {
                termsReadCheckBox.setChecked(false);
                feeButton.setText("");
                feeButton.setEnabled(false);
            } else {
                termsReadCheckBox.setChecked(true);

                feeButton.setText(getPriceOptionByCost(pricesOptions, getCurrentTableOptions().cost).description);
                feeButton.setEnabled(true);
            }

            // In free-only mode the fee controls are hidden even for money players.
            if(Mode.getCurrentMode() == Mode.ONLY_FREE){
                feeContainer.setVisibility(View.GONE);
            }

        } else {
            feeContainer.setVisibility(View.GONE);

            buyTicketsContainer.setVisibility(View.VISIBLE);
            Button buyTicketsButton = buyTicketsContainer.findViewById(R.id.button_buy_tickets);
            if (HTTPClient.getInstance().isGuestPlayer()) {
                buyTicketsButton.setEnabled(false);
            }
            buyTicketsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    buyTickets();
                }
            });
        }
    }

    private void onTermsButton() {
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigator().startWebViewActivity(WebViewActivity.INTENT_PARAM_USE_TERMS_URL);
            }
        });
    }

    /**
     * Ticking the box selects the precomputed default ticket. Unticking makes the table free
     * again.
     */
    private void isCheckedChangeListener(final int selectedValue, final List<Player.PriceOption> pricesOptions) {
        termsReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Paid tables need both a confirmed email and a completed registration.
                    if (HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()) {

                        // setValue triggers the rated row's own listener, so ratingGame becomes
                        // true in the options as well as on screen.
                        ratedGame.setValue(true);
                        ratedGame.setEnabled(false);

                        final int checkedValue = selectedValue;
                        feeButton.setEnabled(true);
                        Player.PriceOption selected = pricesOptions.get(checkedValue);
                        // Cost is set from the default ticket index, not from any earlier fee
                        // dialog choice.
                        getCurrentTableOptions().cost = selected.price;
                        feeButton.setText(selected.description);
                    } else {
                        // Unchecking here runs this listener again with isChecked false, which
                        // sets cost back to 0 and clears the fee button before the dialog appears.
                        termsReadCheckBox.setChecked(false);
                        showFullRegistrationRequaredDialog(getString(R.string.create_table_ticket_requares_reg));
                    }
                } else {

                    // In tournaments the rated row keeps whatever enabled state getRatedOptions
                    // gave it.
                    if (client.getDataProvider().getTournament() == null) {
                        ratedGame.setEnabled(true);
                    }

                    getCurrentTableOptions().cost = 0;
                    feeButton.setEnabled(false);
                    feeButton.setText("");
                }
            }
        });
    }

    /**
     * Searches for the option whose price equals minPlayer and keeps the passed index i when none
     * matches. Both the checkbox listener and the fee dialog are then set up with the index it
     * finds.
     */
    private int selectedMinimumTicket(final List<Player.PriceOption> pricesOptions, int i, int minPlayer) {
        for (int j = 0; j < pricesOptions.size(); j++) {
            if (pricesOptions.get(j).price == minPlayer) {
                i = j;
                break;
            }
        }
        final int selectedValue = i;

        isCheckedChangeListener(selectedValue, pricesOptions);

        feeAlertDialog(selectedValue, pricesOptions);

        return i;
    }

    private void feeAlertDialog(final int selectedValue, final List<Player.PriceOption> pricesOptions) {
        // The dialog is built once and reused on every fee-button click; selectedValue only sets
        // which item is highlighted when the dialog is first shown.
        final AlertDialog feeDialog = new AlertDialog.Builder(BaseCreateTableActivity.this)
                .setSingleChoiceItems(pricesOptions.toArray(new CharSequence[pricesOptions.size()]), selectedValue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Player.PriceOption selected = pricesOptions.get(which);

                                // Choosing an item replaces the cost set by the checkbox with the
                                // chosen option's price and updates the button label.
                                getCurrentTableOptions().cost = selected.price;
                                feeButton.setText(selected.description);

                                dialog.dismiss();
                            }
                        }).create();
        feeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feeDialog.show();
            }
        });
    }

    public void buyTickets() {
        logEvent("buy_tickets_click");

        logEvent("buy_tickets_create_table");

        ticketPurchase.startBuyTickets();
    }

    protected void showFullRegistrationRequaredDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseCreateTableActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Registration is checked first: an incomplete registration opens the signup
                // screen, and only a complete one with an unconfirmed email opens the confirmation
                // screen.
                if (!HTTPClient.getInstance().isRegistrationComplete()) {
                    getNavigator().startVipSignupActivity();
                } else if (!HTTPClient.getInstance().isEmailConfirmed()) {
                    getNavigator().startConfirmSignupActivity();
                    dialog.dismiss();
                }
            }

        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public void createTableClick(View view) {
        // The saved copy becomes the next default; its cost is zeroed again when it is loaded.
        saveDefaultTableOptions(getCurrentTableOptions());
        Intent intent = new Intent(BaseCreateTableActivity.this, MainHallActivity.class);

        intent.putExtra(INTENT_EXTRA_TABLE_OPTIONS, getCurrentTableOptions());
        // The caller receives the options under INTENT_EXTRA_TABLE_OPTIONS together with
        // RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the billing connection held by the TicketPurchase created in onCreate.
        ticketPurchase.closeBillingConnection();
    }
}
