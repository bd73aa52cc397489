/*
 * Builds the create-table screen for three mahjong variants on top of the shared create-table base
 * activity, and keeps a MahjongTableOptions object in step with every selector. onCreate wires the
 * terms checkbox to the fee, rated-game and bots controls. It then adds the bots toggle and a
 * game-type selector, adds the selectors specific to the current type, and fills the time-per-move
 * list. Switching game type resets that type's defaults, detaches the other types' views through
 * the remove methods, and calls the matching add method, which keeps its views in fields so they
 * can be detached later. currentGameType is the shared state that decides whether a switch
 * rebuilds anything.
 */
package com.zalrilin.redmahjonggc.mainhall;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.createtable.BaseCreateTableActivity;
import com.syvavex.base.mainhall.createtable.BooleanValueSelectorView;
import com.syvavex.base.mainhall.createtable.IntegerValueSelectorView;
import com.syvavex.base.mainhall.createtable.NamedBoolean;
import com.syvavex.base.mainhall.createtable.NamedInteger;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreateTableActivity extends BaseCreateTableActivity {
    /**
     * Fetched in the constructor, before onCreate runs; onCreate uses it to read the current
     * player and whether a tournament is set.
     */
    private TCPClient client;
    
    /**
     * The terms checkbox listener reads this field, so it must be assigned before the checkbox is
     * first toggled.
     */
    private BooleanValueSelectorView allowBotsView;
    /**
     * Game type whose extra views are shown now; the type listener compares against it so that
     * picking the same type again rebuilds nothing. It takes the result of fromVal, so it is null
     * if the chosen value matches no type.
     */
    private Mahjong.GameType currentGameType;
    
    /**
     * Shared by the Hong Kong and Red layouts: whichever of those add methods ran last holds the
     * view, and each of the three remove methods detaches it through this field.
     */
    private View minPointsView;
    /**
     * Shared by the Hong Kong and Riichi layouts in the same way; only those two remove methods
     * detach it.
     */
    private View roundsNumberView;
    /**
     * Only the Hong Kong layout creates this toggle.
     */
    private View useFlowersAndSeasonsView;
    
    /**
     * This and the next two views are created only by addRedAdditionalSettings and detached only
     * by removeRedAdditionalSettings.
     */
    private View pointsNumberView;
    private View playersNumberView;
    private View redFlowersView;
    
    public CreateTableActivity() {
        super();
        // The client is taken here rather than in onCreate, which relies on it already being set.
        client = getConnectManager().getTcpClient();
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    @Override
    protected TableOptions createNewTableOptions() {
        // Wraps the base options in MahjongTableOptions and sets the defaults for a new Hong Kong
        // table. The type listener writes the same minPoints, rounds and flowers values when the
        // player switches back to Hong Kong.
        TableOptions options = super.createNewTableOptions();
        MahjongTableOptions mahjongTableOptions = new MahjongTableOptions(options);
        mahjongTableOptions.gameTableOptions.setAllowBots(true);
        // The type is stored as the lowercase enum name, e.g. "hong_kong_mahjong"; onCreate
        // uppercases it again for GameType.valueOf.
        mahjongTableOptions.gameTableOptions.setGameType(Mahjong.GameType.HONG_KONG_MAHJONG.name().toLowerCase(Locale.US));
        mahjongTableOptions.minPoints = 1;  // default
        mahjongTableOptions.gameTableOptions.setRoundsNumber((byte)1);  // default
        mahjongTableOptions.gameTableOptions.setUseFlowers(true);  // default
        // Seven seconds matches the fallback entry that onCreate picks for the time-per-move list.
        mahjongTableOptions.timePerMove = 7;
        return mahjongTableOptions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited views used below are touched only after super.onCreate has run.
        Player currentPlayer = client.getDataProvider().getCurrentPlayer();
        // Points are validated for price options only while a tournament is set in the data
        // provider.
        boolean needValidatePoints = client.getDataProvider().getTournament() != null;
        // Final so the checkbox listener can capture it; the list is read once here and is not
        // refreshed while the screen is open.
        final List<Player.PriceOption> priceOptions = currentPlayer.getAvailablePriceOptions(needValidatePoints);
        
        termsReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Accepting the terms is allowed only when email confirmation and full
                // registration are both done.
                if(isChecked) {
                    if(HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()) {
                        // A paid table is forced to be rated and to allow bots, and both toggles
                        // stay locked until the box is cleared.
                        ratedGame.setValue(true);
                        ratedGame.setEnabled(false);
                        feeButton.setEnabled(true);
                        // Takes the third price option, so the list must hold at least three
                        // entries. Its price becomes the table cost and its description the fee
                        // button label.
                        Player.PriceOption priceOption = priceOptions.get(2); 
                        getCurrentTableOptions().cost = priceOption.price;
                        feeButton.setText(priceOption.description);
                        allowBotsView.setValue(true);
                        allowBotsView.setEnabled(false);
                    } else {
                        // Unchecking fires this listener again with isChecked false, so the else
                        // branch resets the cost, fee button and bots toggle before the
                        // registration dialog is shown.
                        termsReadCheckBox.setChecked(false);
                        showFullRegistrationRequaredDialog(getString(R.string.create_table_ticket_requares_reg));
                    }
                } else {
                    // Clearing the box unlocks the rated and bots toggles but leaves their values
                    // as they were; only the cost goes back to 0.
                    ratedGame.setEnabled(true);                    
                    getCurrentTableOptions().cost = 0;
                    feeButton.setEnabled(false);
                    feeButton.setText("");
                    allowBotsView.setEnabled(true);
                }
            }
        });
        
        // Starts from the stored bots option, which createNewTableOptions sets to true, and writes
        // each change straight back to it.
        allowBotsView = addBooleanValueSelector(
                middleOptionsContainer,
                new NamedBoolean(((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.isAllowBots(), getString(R.string.create_table_allow_bots)),
                new BooleanValueSelectorView.OnBooleanValueSelectedListener() {                    
                    @Override
                    public void onBooleanValueSelected(NamedBoolean newValue, CompoundButton button) {
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setAllowBots(newValue.getVal());
                    }
                });
        
        // Entries are ordered Hong Kong, Riichi, Red, and each carries the enum's val so the
        // listener can compare it against GameType values.
        List<NamedInteger> gameTypes = new ArrayList<NamedInteger>(Mahjong.GameType.values().length);
        gameTypes.add(new NamedInteger(Mahjong.GameType.HONG_KONG_MAHJONG.val, getString(Mahjong.GameType.HONG_KONG_MAHJONG.titleRes)));
        gameTypes.add(new NamedInteger(Mahjong.GameType.RIICHI_MAHJONG.val, getString(Mahjong.GameType.RIICHI_MAHJONG.titleRes)));
        gameTypes.add(new NamedInteger(Mahjong.GameType.RED_MAHJONG.val, getString(Mahjong.GameType.RED_MAHJONG.titleRes)));
        // Parses the stored lowercase name back to the enum; GameType.valueOf throws
        // IllegalArgumentException if the string names no constant.
        currentGameType = Mahjong.GameType.valueOf(((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.getGameType().toUpperCase(Locale.US));
        
        // Stays null when no entry has the current type's val.
        NamedInteger currentGameTypeItem = null;
        for(int i = 0; i < gameTypes.size(); i++) {
            if(gameTypes.get(i).getVal() == currentGameType.val) {
                currentGameTypeItem = gameTypes.get(i);
                break;
            }
        }
        
        addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_game_type_title), 
                gameTypes, 
                currentGameTypeItem,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    // Each branch acts only on a real type change: it writes that type's default
                    // options, detaches the other types' views and adds its own. For example,
                    // going from Hong Kong to Red sets minPoints 0, maxPoints 50, two players and
                    // flower mode 2, then builds the four Red selectors with those values
                    // preselected.
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        // add or remove game type specific settings
                        if (newValue.getVal() == Mahjong.GameType.HONG_KONG_MAHJONG.val) {
                            // Same defaults as createNewTableOptions, so returning to Hong Kong
                            // starts from a new table's values.
                            if (currentGameType != Mahjong.GameType.HONG_KONG_MAHJONG) {
                                // change default values when changed game type
                                ((MahjongTableOptions)getCurrentTableOptions()).minPoints = 1; 
                                ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte)1);
                                ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setUseFlowers(true);
                                
                                // add hongkong specific settings
                                removeRedAdditionalSettings();
                                removeRiichiAdditionalSettings();
                                addHongkongAdditionalSettings();
                            }
                        } else if (newValue.getVal() == Mahjong.GameType.RED_MAHJONG.val) {
                            // Players and flowers are set before addRedAdditionalSettings runs,
                            // because that method unboxes these Byte values to compare them with
                            // its list entries, and unboxing fails on null.
                            if (currentGameType != Mahjong.GameType.RED_MAHJONG) {
                                // change default values when changed game type
                                ((MahjongTableOptions)getCurrentTableOptions()).minPoints = 0;
                                ((MahjongTableOptions)getCurrentTableOptions()).maxPoints = 50;
                                ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setPlayersNumber((byte)2);
                                ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setFlowers((byte)2);
                                
                                // add red specific settings
                                removeHonkongAdditionalSettings();
                                removeRiichiAdditionalSettings();
                                addRedAdditionalSettings();
                            }
                        } else if (newValue.getVal() == Mahjong.GameType.RIICHI_MAHJONG.val) {
                            // Riichi keeps only a rounds selector. Its default of two rounds is
                            // set before addRiichiAdditionalSettings builds the list, so that
                            // entry is preselected.
                            if (currentGameType != Mahjong.GameType.RIICHI_MAHJONG) {
                                // change default values when changed game type
                                ((MahjongTableOptions)getCurrentTableOptions()).minPoints = 1;  
                                ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte)2);  // default
                               
                                // add riichi specific settings
                                removeHonkongAdditionalSettings();
                                removeRedAdditionalSettings();
                                addRiichiAdditionalSettings();
                            }
                        }
                        
                        // fromVal maps the chosen value back to the enum. The stored gameType
                        // string changes only when a match is found, while currentGameType is
                        // updated either way.
                        Mahjong.GameType result = Mahjong.GameType.fromVal(newValue.getVal());
                        if (result != null) {
                            ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setGameType(result.name().toLowerCase(Locale.US));
                        }
                        currentGameType = result;
                    }
                },
                true);
        
        // First build of the extra views for the type loaded from the options; later changes go
        // through the type listener.
        if (currentGameType == Mahjong.GameType.HONG_KONG_MAHJONG) {
            addHongkongAdditionalSettings();
        } else if (currentGameType == Mahjong.GameType.RIICHI_MAHJONG) {
            addRiichiAdditionalSettings();
        } else if (currentGameType == Mahjong.GameType.RED_MAHJONG) {
            addRedAdditionalSettings();
        }
        
        String sec = getString(R.string.table_options_time_per_move_sec_postfix);
        String min = getString(R.string.min);
        List<NamedInteger> possibleValues = new ArrayList<NamedInteger>();
        // Nine choices from 3 s to 2 min; the 60 and 120 entries are labelled in minutes as 1 and
        // 2.
        possibleValues.add(new NamedInteger(3, "3 " + sec));
        possibleValues.add(new NamedInteger(5, "5 " + sec));
        possibleValues.add(new NamedInteger(7, "7 " + sec));
        possibleValues.add(new NamedInteger(10, "10 " + sec));
        possibleValues.add(new NamedInteger(15, "15 " + sec));
        possibleValues.add(new NamedInteger(20, "20 " + sec));
        possibleValues.add(new NamedInteger(30, "30 " + sec));
        possibleValues.add(new NamedInteger(60, "1 " + min));
        possibleValues.add(new NamedInteger(120, "2 " + min));
        
        // Falls back to the 7 s entry when timePerMove matches no value. For example, a stored 8
        // shows 7 s in the view without this method changing the stored option.
        NamedInteger selectedValue = possibleValues.get(2);  // default 7 sec
        for (NamedInteger i : possibleValues) {
            if (i.getVal() == getCurrentTableOptions().timePerMove) {
                selectedValue = i;                    
                break;
            }
        }        
        timePerMoveView.setPossibleValues(possibleValues);
        timePerMoveView.setSelectedValue(selectedValue);
    }

    /**
     * Builds the Hong Kong views: a minimum-points selector over 0 and powers of two up to 64, a
     * rounds selector from 0 to 10, and a flowers-and-seasons toggle. Each writes its choice into
     * the current options, and each view is kept in a field for removeHonkongAdditionalSettings.
     */
    private void addHongkongAdditionalSettings() {
        // min points
        List<NamedInteger> namedInts = new ArrayList<NamedInteger>();        
        NamedInteger selectedInt = null;
        
        int[] minPoints = {0, 1, 2, 4, 8, 16, 32, 64};
        for (int i : minPoints) {
            NamedInteger ni = new NamedInteger(i, String.valueOf(i));
            namedInts.add(ni);
            // Preselects the entry equal to the stored minPoints. With a value not in the list,
            // e.g. 3, nothing matches and null is passed on as the selection.
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).minPoints) {
                selectedInt = ni;
            }
        }
        
        minPointsView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_game_type_hongkong_min_points_mahjong_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).minPoints = newValue.getVal();
                    }
                });
        
        // rounds
        namedInts = new ArrayList<NamedInteger>();
        selectedInt = null;
        
        int[] roundsNumber = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int i : roundsNumber) {
            NamedInteger roundInt;
            // Zero is labelled with the one-deal string. Other counts use the plural resource with
            // the count as its format argument, so 3 picks the quantity form for 3 and fills in
            // the number.
            if (i != 0) {
                roundInt = new NamedInteger(i, getResources().getQuantityString(R.plurals.create_table_rounds_plural, i, i));
                namedInts.add(roundInt);
            } else {
                roundInt = new NamedInteger(i, getString(R.string.create_table_one_deal));
                namedInts.add(roundInt);
            }
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.getRoundsNumber()) {
                selectedInt = roundInt;
            }
        }
        
        roundsNumberView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_rounds_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    // Values 0 to 10 fit in a byte unchanged.
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte)newValue.getVal());
                    }
                });
        
        // flowers and seasons
        useFlowersAndSeasonsView = addBooleanValueSelector(
                middleOptionsContainer,
                new NamedBoolean(((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.isUseFlowers(), getString(R.string.create_table_game_type_hongkong_use_flowers_title)),
                new BooleanValueSelectorView.OnBooleanValueSelectedListener() {                    
                    @Override
                    public void onBooleanValueSelected(NamedBoolean newValue, CompoundButton button) {
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setUseFlowers(newValue.getVal());
                    }
                });
    }
    
    /**
     * Called from the type listener before another type's views are added.
     */
    private void removeHonkongAdditionalSettings() {
        // remove
        middleOptionsContainer.removeView(minPointsView);
        middleOptionsContainer.removeView(roundsNumberView);
        middleOptionsContainer.removeView(useFlowersAndSeasonsView);
    }
    
    /**
     * Riichi shows only the rounds selector, built the same way as in the Hong Kong layout and
     * kept in the shared roundsNumberView field.
     */
    private void addRiichiAdditionalSettings() {
        List<NamedInteger> namedInts = new ArrayList<NamedInteger>();        
        NamedInteger selectedInt = null;
        
        // rounds
        int[] roundsNumber = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int i : roundsNumber) {
            NamedInteger roundInt;
            if (i != 0) {
                roundInt = new NamedInteger(i, getResources().getQuantityString(R.plurals.create_table_rounds_plural, i, i));
                namedInts.add(roundInt);
            } else {
                roundInt = new NamedInteger(i, getString(R.string.create_table_one_deal));
                namedInts.add(roundInt);
            }
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.getRoundsNumber()) {
                selectedInt = roundInt;
            }
        }
        
        roundsNumberView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_rounds_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setRoundsNumber((byte)newValue.getVal());
                    }
                });
    }
    
    /**
     * Called when another type is chosen while Riichi or another layout was shown.
     */
    private void removeRiichiAdditionalSettings() {
        // remove
        middleOptionsContainer.removeView(minPointsView);
        middleOptionsContainer.removeView(roundsNumberView);
    }
    
    /**
     * Builds the four Red views (minimum points, maximum points, player count and flower mode),
     * each preselected from the stored options and writing changes straight back to them. onCreate
     * reaches it only when the stored type is already Red, and the type listener reaches it after
     * the Red defaults are written.
     */
    private void addRedAdditionalSettings() {
        List<NamedInteger> namedInts = new ArrayList<NamedInteger>();        
        NamedInteger selectedInt = null;
        
        // min points
        int[] minPointsMonth = {0, 3, 6, 9, 12, 24, 32, 64};
        // Red uses its own minimum-points steps but reuses the Hong Kong minimum-points title
        // string.
        for (int i : minPointsMonth) {
            NamedInteger ni = new NamedInteger(i, String.valueOf(i));
            namedInts.add(ni);
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).minPoints) {
                selectedInt = ni;
            }
        }        
        minPointsView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_game_type_hongkong_min_points_mahjong_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).minPoints = newValue.getVal();
                    }
                });
        
        // max points
        namedInts = new ArrayList<>();
        selectedInt = null;
        // Six limits from 50 to 300 in steps of 50, each labelled through the points plural
        // resource; the type listener sets 50, so the first entry is preselected.
        int[] maxPoints = {50, 100, 150, 200, 250, 300};
        for (int i : maxPoints) {
            NamedInteger ni = new NamedInteger(i, getResources().getQuantityString(R.plurals.create_table_points_plural, i, i));
            namedInts.add(ni);
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).maxPoints) {
                selectedInt = ni;
            }
        }
        pointsNumberView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_points_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).maxPoints =newValue.getVal();
                    }
                });
        
        // players
        namedInts = new ArrayList<>();
        selectedInt = null;
        // Only two or four players can be picked, and the choice is stored as a byte.
        int[] players = {2, 4};
        for (int i : players) {
            NamedInteger ni = new NamedInteger(i, String.valueOf(i));
            namedInts.add(ni);
            // getPlayersNumber returns a Byte that is unboxed here, so it must already be set; the
            // type listener sets it to 2 before this runs.
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.getPlayersNumber()) {
                selectedInt = ni;
            }
        }        
        playersNumberView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_game_type_red_mahjong_players_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setPlayersNumber((byte)newValue.getVal());
                    }
                });
        // flowers
        namedInts = new ArrayList<>();
        selectedInt = null;
        // Flower modes 0, 1 and 2 each get their own label string; the default branch is not
        // reached with this array.
        int[] flowers = {0, 1, 2};
        NamedInteger ni;
        for (int i : flowers) {
            switch (i) {
            case 0:
                ni = new NamedInteger(i, getString(R.string.create_table_game_type_red_mahjong_flowers_type_zero));
                namedInts.add(ni);
                break;
            case 1:
                ni = new NamedInteger(i, getString(R.string.create_table_game_type_red_mahjong_flowers_type_one));
                namedInts.add(ni);
                break;
            case 2:
                ni = new NamedInteger(i, getString(R.string.create_table_game_type_red_mahjong_flowers_type_two));
                namedInts.add(ni);
                break;
            default:
                ni = null;
                break;
            }
            
            // getFlowers is unboxed here as well, so the type listener sets it to 2 beforehand.
            if (i == ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.getFlowers()) {
                selectedInt = ni;
            }
        }
        redFlowersView = addIntegerValueSelector(
                middleOptionsContainer, 
                getString(R.string.create_table_game_type_red_mahjong_flowers_type_title), 
                namedInts, 
                selectedInt,
                new IntegerValueSelectorView.OnIntegerValueSelectedListener() {
                    
                    @Override
                    public void onIntegerValueSelected(NamedInteger newValue) {
                        ((MahjongTableOptions)getCurrentTableOptions()).gameTableOptions.setFlowers((byte)newValue.getVal());
                    }
                });
    }
    
    /**
     * Detaches all four Red views; minPointsView is the same field the Hong Kong layout fills.
     */
    private void removeRedAdditionalSettings() {
        middleOptionsContainer.removeView(pointsNumberView);
        middleOptionsContainer.removeView(minPointsView);
        middleOptionsContainer.removeView(playersNumberView);
        middleOptionsContainer.removeView(redFlowersView);
    }
}
