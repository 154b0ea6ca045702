package sia.filetransfer.sharefile.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows words (the names found by a scan) scattered at random places. Words are added to the list
 * that getKeyWords returns; startAnimation places them anew and fades them in.
 */
public class RandomTextView extends View {

    private final ArrayList<String> keyWords = new ArrayList<>();
    private final ArrayList<float[]> positions = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    public RandomTextView(Context context) {
        this(context, null);
    }

    public RandomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ArrayList<String> getKeyWords() {
        return keyWords;
    }

    /** Gives every word a new random place and fades the words in. */
    public void startAnimation() {
        positions.clear();
        for (int i = 0; i < keyWords.size(); i++) {
            positions.add(new float[]{random.nextFloat(), random.nextFloat()});
        }
        ValueAnimator fade = ValueAnimator.ofInt(0, 255);
        fade.setDuration(600);
        fade.addUpdateListener(animation -> {
            paint.setAlpha((int) animation.getAnimatedValue());
            invalidate();
        });
        fade.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < positions.size() && i < keyWords.size(); i++) {
            String word = keyWords.get(i);
            float x = positions.get(i)[0] * Math.max(0, getWidth() - paint.measureText(word));
            float y = paint.getTextSize() + positions.get(i)[1] * Math.max(0, getHeight() - paint.getTextSize());
            canvas.drawText(word, x, y, paint);
        }
    }
}
