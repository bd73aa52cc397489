/*
 * Draws a round-robin table as a custom view: a grey header row and header column with participant
 * names, a hatched diagonal where each participant meets itself, one result cell per pair, and a
 * final score column. The size is fixed by the participant count, and each draw pass repaints
 * every cell from the grid's participants, result matrix and score array, reusing one Rect for
 * every cell.
 */
package com.syvavex.base.tournament;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.syvavex.base.model.Tournament;
import com.zenberel.utils.DIPConvertor;

public class TournamentTableView extends View {
	
	/**
	 * Computed once when the class loads, from the density dptopx reports at that moment.
	 */
	private static final int CELL_WIDTH = DIPConvertor.dptopx(64);
	private static final int CELL_HEIGHT = DIPConvertor.dptopx(32);
	
	/**
	 * Сетка круговой системы, которую рисовать
	 */
	private Tournament.RoundRobinGrid grid;
	
	/**
	 * Scratch rectangle moved from cell to cell during onDraw, so drawing allocates no Rect.
	 */
	private Rect cellRect = new Rect();
	
	private Paint linePaint = new Paint();
	private TextPaint textPaint;
	private Paint backgroundPaint = new Paint();
	
	public TournamentTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		linePaint.setColor(getResources().getColor(android.R.color.black));
		linePaint.setStrokeWidth(DIPConvertor.dptopx(2));
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		
		textPaint = new TextPaint();
		textPaint.setTextSize(DIPConvertor.dptopx(12));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(getResources().getColor(android.R.color.black));
		textPaint.setAntiAlias(true);
		
		backgroundPaint.setColor(0xffEEEEEE);
		
		setDrawingCacheBackgroundColor(Color.WHITE);
		setDrawingCacheEnabled(true);
	}
	
	/**
	 * @return the grid
	 */
	public Tournament.RoundRobinGrid getGrid() {
		return grid;
	}
	
	/**
	 * Only stores the grid; no layout or redraw is requested here.
	 */
	public void setGrid(Tournament.RoundRobinGrid grid) {
		this.grid = grid;
	}
	
	private int getContentWidth() {
		// One header column, one column per participant and a score column: 4 participants give 6
		// * 64 dp.
		return CELL_WIDTH * (grid.getParticipants().size() + 2);
	}
	
	private int getContentHeight() {
		// A header row plus one row per participant: 4 participants give 5 * 32 dp.
		return CELL_HEIGHT * (grid.getParticipants().size() + 1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (grid != null) {
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	private void drawText(Canvas canvas, String text, Rect rect) {
		// Text is wrapped to the rect width and centred horizontally; the translate then centres
		// the whole laid-out block vertically in the rect.
		StaticLayout layout = new StaticLayout(text, 0, text.length(), textPaint, rect.width(), Layout.Alignment.ALIGN_CENTER, 1f, 1f, false, TextUtils.TruncateAt.END, rect.width());
		
		canvas.save();
		canvas.translate(rect.left, rect.top + (rect.height() - layout.getHeight()) / 2);
		layout.draw(canvas);
		canvas.restore();
	}
	
	private void strokeRect(Canvas canvas, Rect rect) {
		canvas.save();
		// Clipping keeps the hatching inside the cell. Each stroke runs from x = left + i at the
		// top to CELL_HEIGHT further left at the bottom, a 45 degree slope in a cell as tall as
		// CELL_HEIGHT; i runs up to CELL_WIDTH + CELL_HEIGHT so strokes starting past the right
		// edge still fill the bottom right corner.
		canvas.clipRect(rect);
		int step = DIPConvertor.dptopx(10);
		for (int i = step; i <= CELL_WIDTH + CELL_HEIGHT; i += step) {
			canvas.drawLine(rect.left + i, rect.top, rect.left + i - CELL_HEIGHT, rect.bottom, linePaint);
		}
		
		canvas.restore();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawRGB(255, 255, 255);
		
		// Header and score cells are inset by this padding so their grey fill leaves the 2 dp grid
		// lines visible.
		int cellPadding = DIPConvertor.dptopx(1);
		
		if (grid != null) {
			int width = getContentWidth();
			int height = getContentHeight();
			
			cellRect.top = 0;
			cellRect.left = 0;
			cellRect.right = CELL_WIDTH;
			cellRect.bottom = CELL_HEIGHT;
			// The top-left corner cell has no label and is only filled grey.
			canvas.drawRect(cellRect, backgroundPaint);
			for (int i = 0; i <= width; i+=CELL_WIDTH) {
				canvas.drawLine(i, 0, i, height, linePaint);
			}
			for (int i=0;i<=height;i+=CELL_HEIGHT) {
				canvas.drawLine(0, i, width, i, linePaint);
			}
			
			// штриховка диагонали
			for (int i = 0; i < grid.getParticipants().size(); i++) {
				cellRect.left = CELL_WIDTH * (i + 1);
				cellRect.right = CELL_WIDTH * (i + 2);
				cellRect.top = CELL_HEIGHT * (i + 1);
				cellRect.bottom = CELL_HEIGHT * (i + 2);
				strokeRect(canvas, cellRect);
			}
			
			// заголовки
			cellRect.top = cellPadding;
			cellRect.bottom = CELL_HEIGHT - cellPadding;
			for (int i = 0; i < grid.getParticipants().size(); i++) {
				Tournament.Participant participant = grid.getParticipants().get(i);
				cellRect.left = CELL_WIDTH * (i + 1) + cellPadding;
				cellRect.right = CELL_WIDTH * (i + 2) - cellPadding;
				canvas.drawRect(cellRect, backgroundPaint);
				drawText(canvas, participant.name, cellRect);
			}
			
			cellRect.left = cellPadding;
			cellRect.right = CELL_WIDTH - cellPadding;
			for (int i = 0; i < grid.getParticipants().size(); i++) {
				Tournament.Participant participant = grid.getParticipants().get(i);
				cellRect.top = CELL_HEIGHT * (i + 1) + cellPadding;
				cellRect.bottom = CELL_HEIGHT * (i + 2) - cellPadding;
				canvas.drawRect(cellRect, backgroundPaint);
				drawText(canvas, participant.name, cellRect);
			}
			
			// результаты
			for (int i = 0; i < grid.getParticipants().size(); i++) {
				for (int j = 0; j < grid.getParticipants().size(); j++) {
					// The first matrix index selects the column and the second the row, so
					// grid[i][j] lands in column i+1, row j+1; null entries stay empty.
					if (grid.getGrid()[i][j] != null) {
						cellRect.left = CELL_WIDTH * (i + 1);
						cellRect.right = CELL_WIDTH * (i + 2);
						cellRect.top = CELL_HEIGHT * (j + 1);
						cellRect.bottom = CELL_HEIGHT * (j + 2);
						drawText(canvas, grid.getGrid()[i][j].toString(), cellRect);
					}
				}
			}
			
			
			// скоры
			cellRect.left = width - CELL_WIDTH + cellPadding;
			cellRect.right = width - cellPadding;
			cellRect.top = cellPadding;
			cellRect.bottom = CELL_HEIGHT - cellPadding;
			canvas.drawRect(cellRect, backgroundPaint);
			drawText(canvas, "Score", cellRect);
			for (int i = 0; i < grid.getParticipants().size(); i++) {
				cellRect.top = CELL_HEIGHT * (i + 1) + cellPadding;
				cellRect.bottom = CELL_HEIGHT * (i + 2) - cellPadding;
				canvas.drawRect(cellRect, backgroundPaint);
				
				// A participant with a null score keeps a grey cell with no text.
				if (grid.getScores()[i] != null) {
					drawText(canvas, grid.getScores()[i].toString(), cellRect);
				}
			}
			
		}
		
	}
	
}
