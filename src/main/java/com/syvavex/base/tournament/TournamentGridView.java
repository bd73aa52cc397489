/*
 * Draws an elimination bracket as a custom view: each level of matches is a column 150 dp wide,
 * and each participant is a name written above a horizontal line. setGrid triggers measure and
 * draw; onMeasure sizes the view from the level count and field positions, and onDraw walks every
 * match of every level. The losersBracket flag picks one of two layouts: a halving tree placed by
 * index, or a losers layout whose positions are found by looking each match up in the grid's
 * lists. In both, y positions are computed recursively from level 0.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

import java.util.List;

public class TournamentGridView extends View {
	
	/**
	 * Width of one bracket level, used by drawParticipant, the offsets and the measured width.
	 */
	private static final int HORIZONTAL_SIZE_DP = 150;
	/**
	 * Height of one level-0 match slot; its two fields sit 20 and 52 dp below the slot top.
	 */
	private static final int VERTICAL_SIZE_DP = 72;
	
	/**
	 * Сетка, которую рисовать
	 */
	private Tournament.SingleElimGrid grid;
	
	/**
	 * Является ли сетка сеткой поражений
	 */
	private boolean losersBracket;
	
	/**
	 * Кисть для рисования разделителей записей
	 */
	private Paint linePaint;
	
	/**
	 * Кисть для рисования текста
	 */
	private TextPaint textPaint;
	
	public TournamentGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.RED);
		
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(android.R.color.black));
		linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		
		textPaint = new TextPaint();
		textPaint.setTextSize(DIPConvertor.dptopx(14));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		textPaint.setAntiAlias(true);
		
		setDrawingCacheBackgroundColor(Color.WHITE);
		setDrawingCacheEnabled(true);
		
	}
	
	/**
	 * Получить смещение по Y для записи
	 */
	private int getYOffset(int level, int index, boolean firstField) {
		// Level 0 stacks matches in 72 dp slots; a deeper field sits midway between the two fields
		// of its feeder, match 2*index for the top field and 2*index+1 for the bottom. For example
		// level 1 match 0 gets (20+52)/2 = 36 dp on top and (92+124)/2 = 108 dp below.
		if (level == 0) return DIPConvertor.dptopx(VERTICAL_SIZE_DP) * index +  DIPConvertor.dptopx(firstField ? 20 : 52);
		int childIndex = firstField ? index * 2 : index * 2 + 1;
		return (getYOffset(level-1,childIndex,true) + getYOffset(level-1,childIndex,false)) / 2;
	}
	
	private void drawParticipant(Canvas canvas, String participant, int offsetX, int offsetY) {
		// The line spans the column; the text is laid out 8 dp narrower and shifted 4 dp right,
		// leaving a margin on each side.
		canvas.drawLine(offsetX, offsetY, offsetX + DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), offsetY, linePaint);
		StaticLayout layout = new StaticLayout(participant, 0, participant.length(), textPaint, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP - 8), Layout.Alignment.ALIGN_CENTER, 1f, 1f, false, TextUtils.TruncateAt.END, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP - 8));
		// A wrapping name is cut one character before the end of its first line, given "..." and
		// laid out again at full width.
		if (layout.getLineCount() > 1) {
			participant = String.format("%s...", participant.substring(0, layout.getLineVisibleEnd(0) - 1));
			layout = new StaticLayout(participant, 0, participant.length(), textPaint, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP), Layout.Alignment.ALIGN_CENTER, 1f, 1f, false, TextUtils.TruncateAt.END, DIPConvertor.dptopx(HORIZONTAL_SIZE_DP));
		}
		
		canvas.save();
		// Raising the origin 20 dp puts the text above the line rather than on it.
		canvas.translate(offsetX + DIPConvertor.dptopx(4), offsetY - DIPConvertor.dptopx(20));
		layout.draw(canvas);
		canvas.restore();
	}
	
	private void drawMatch(Canvas canvas, int levelIndex, int matchIndex, Tournament.Match match) {
		int offsetX = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP) * levelIndex; 
		
		String playerA = "";
                if (match.getParticipant(0) != null) {
			playerA = match.getParticipant(0).name;
                }
		String playerB = "";
                if (match.getParticipant(1) != null) {
			playerB = match.getParticipant(1).name;
                }

		drawParticipant(canvas, playerA, offsetX, getYOffset(levelIndex, matchIndex, true));
		drawParticipant(canvas, playerB, offsetX, getYOffset(levelIndex, matchIndex, false));
		
		if (levelIndex == 0) return;
		
		// рисуем линии к предыдущему уровню 
		
		int lineYCorrection = DIPConvertor.dptopx(1);
		
		// Each feeder match on the previous level gets a vertical bar at this column's left edge
		// joining its two fields, 1 dp longer at each end so it meets the 2 dp horizontal lines.
		canvas.drawLine(offsetX, 
						getYOffset(levelIndex - 1, matchIndex * 2, true) - lineYCorrection,
						offsetX, 
						getYOffset(levelIndex - 1, matchIndex * 2, false) + lineYCorrection, 
						linePaint);
		
		canvas.drawLine(offsetX, 
						getYOffset(levelIndex - 1, matchIndex * 2 + 1, true) - lineYCorrection,
						offsetX, 
						getYOffset(levelIndex - 1, matchIndex * 2 + 1, false) + lineYCorrection, 
						linePaint);
	}
	
	/**
	 * Losers layout, finding matches by indexOf rather than by loop index. A level as large as the
	 * previous one gives each match one feeder at the same index; a level half as large gives two
	 * feeders, as in the main bracket. Any other size ratio leaves no feeder and throws.
	 */
	private int getYOffset(int levelIndex, Tournament.Match match, boolean firstField) {
		if (levelIndex == 0) {
			return DIPConvertor.dptopx(VERTICAL_SIZE_DP) * grid.getMatches(levelIndex).indexOf(match) +  DIPConvertor.dptopx(firstField ? 20 : 52);
		}
		
		// получить дочерние игры
		int index = grid.getMatches(levelIndex).indexOf(match);
		List<Tournament.Match> subordinate = grid.getMatches(levelIndex - 1);
		Tournament.Match playerA = null;
		Tournament.Match playerB = null;
		
		if (!losersBracket) {
			playerA = subordinate.get(index * 2);
			playerB = subordinate.get(index * 2 + 1);
		} else {
			int selfSize = grid.getMatches(levelIndex).size();
			int subordinateSize = grid.getMatches(levelIndex - 1).size();
			if (selfSize == subordinateSize) {
				playerA = subordinate.get(index);
			} else if (selfSize == subordinateSize / 2) {
				playerA = subordinate.get(index * 2);
				playerB = subordinate.get(index * 2 + 1);
			} 
		}
		
		if (playerA == null) {
			// вначале хоть две записи, хоть одна должно было быть на предыдущем уровне 
			throw new NullPointerException();
		}
		// With a second feeder the bottom field centres on it, exactly as in the main layout.
		if (!firstField && playerB != null) {
			return (getYOffset(levelIndex - 1,playerB,true) + getYOffset(levelIndex - 1,playerB,false)) / 2;
		}
		
		int offsetY1 = getYOffset(levelIndex - 1, playerA, true);
		int offsetY2 = getYOffset(levelIndex - 1, playerA, false);
		if (firstField) {
			return (offsetY1 + offsetY2) / 2;
		}
		// With one feeder the top field takes its centre and the bottom sits one field gap lower:
		// a feeder at 20 and 52 dp gives 36 and 68 dp.
		return (offsetY1 + offsetY2) / 2 + Math.abs(offsetY2 - offsetY1);
	}
	
	/**
	 * Losers levels are joined at their right edge: a vertical bar one column right of offsetX
	 * links this match's two fields, on every level but the last.
	 */
	private void drawLoosersMatch(Canvas canvas, int levelIndex, int matchIndex, Tournament.Match match) {
		int offsetX = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP) * levelIndex; 
		
		String playerA = "";
		if (match.getParticipant(0) != null) {
			playerA = match.getParticipant(0).name;
        }
		String playerB = "";
		if (match.getParticipant(1) != null) {
			playerB = match.getParticipant(1).name;
        }
		
		int topY = 0;
		int bottomY = 0;
		
		int lastLevel = grid.getLevelsCount() - 1;
		
		// Off the last level an empty slot shows "bye", so both names are drawn and both y values
		// are set before the bar below uses them.
		if (TextUtils.isEmpty(playerA) && levelIndex != lastLevel) playerA = "bye";
		if (TextUtils.isEmpty(playerB) && levelIndex != lastLevel) playerB = "bye";
		
		if (!TextUtils.isEmpty(playerA)) {
			topY = getYOffset(levelIndex, match, true);
			drawParticipant(canvas, playerA , offsetX, topY);
		}
		if (!TextUtils.isEmpty(playerB)) {
			bottomY = getYOffset(levelIndex, match, false);
			drawParticipant(canvas, playerB, offsetX, bottomY);
		}
		
		
		if (levelIndex == grid.getLevelsCount() - 1) return;
		
		// рисуем линии к следующему уровню 
		
		int lineYCorrection = DIPConvertor.dptopx(1);
		int lineXCorrection = DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
		
		canvas.drawLine(offsetX + lineXCorrection, 
						topY - lineYCorrection,
						offsetX + lineXCorrection, 
						bottomY + lineYCorrection, 
						linePaint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRGB(255, 255, 255);
		
		if (grid != null) {
			Tournament.SingleElimGrid grid = getGrid();
			
			for (int levelIndex = 0; levelIndex < grid.getLevelsCount(); levelIndex++) {
				List<Tournament.Match> level = grid.getMatches(levelIndex);
				for (int matchIndex = 0; matchIndex < level.size(); matchIndex++) {
					Tournament.Match match = level.get(matchIndex);
					if (losersBracket) {
						drawLoosersMatch(canvas, levelIndex, matchIndex, match);
					} else {
						drawMatch(canvas, levelIndex, matchIndex, match);
					}
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (grid != null) {
			int selfMatchesCount = getGrid().getMatches(0).size();
			int width = getGrid().getLevelsCount() * DIPConvertor.dptopx(HORIZONTAL_SIZE_DP);
			int height = 0;
			if (losersBracket) {
				int maxY = 0;
				// Every level, including the last, is measured. The height comes from the
				// lowest bottom field of each level plus a 10 dp margin.
				for (int i = 0; i < grid.getLevelsCount(); i++) {
					List<Tournament.Match> level = grid.getMatches(i);
					// The last match of a level is its lowest, so its bottom field gives the
					// level's largest y.
					maxY = Math.max(maxY, getYOffset(i,level.get(level.size() - 1),false));
				}
				height = maxY + DIPConvertor.dptopx(10);
			} else {
				// The main layout's height follows only the level-0 match count: with 4
				// first-round matches it is 4 times 72 dp minus 10 dp.
				height = DIPConvertor.dptopx(VERTICAL_SIZE_DP) * selfMatchesCount - DIPConvertor.dptopx(10);
			}
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * @return the grid
	 */
	public Tournament.SingleElimGrid getGrid() {
		return grid;
	}
	
	/**
	 * @param grid the grid to set
	 */
	public void setGrid(Tournament.SingleElimGrid grid) {
		this.grid = grid;
		// The size depends on the grid, so a new grid needs a measure pass as well as a redraw.
		requestLayout();
		invalidate();
	}

	public boolean isLosersBracket() {
		return losersBracket;
	}
	
	/**
	 * @param losersBracket the losersBracket to set
	 */
	public void setLosersBracket(boolean losersBracket) {
		// Only stores the flag; it takes effect at the next measure and draw, such as the pass
		// setGrid starts, so set it before the grid.
		this.losersBracket = losersBracket;
	}
	
}
