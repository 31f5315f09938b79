/*
 * Plays raw sound resources through one shared MediaPlayer, either as a single sound or as an
 * ordered list, and builds from a whole number the list of resource ids that voices it, ending
 * with R.raw.rubl, rublya or rubley. playList stores the ids and starts the first one; each
 * completion callback releases the player and calls nextSound, which starts the next id until the
 * end clears isBlocked. While a list is playing, playSingle is ignored, but a direct playSound
 * call still replaces the current player.
 */
package infinity.skat.client;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundPlayer {
    /**
     * Shared by both play paths; each new start releases whatever player is held here, so at most
     * one exists.
     */
    MediaPlayer mp;

    private Context context;
    /**
     * Index in playList of the sound now playing; reset to 0 when a list starts and when it ends.
     */
    private int curPos = 0;
    /**
     * Set by playList and cleared in nextSound after the last entry; only playSingle checks it.
     */
    private boolean isBlocked = false;
    protected List<Integer> playList;

    public SoundPlayer(Context cont) {
        context = cont;

        // Keys are 1 to 20, the tens 30 to 90 and the hundreds 100 to 900; any other key makes
        // getSoundForDigit return null.
        digitMap.put(1, R.raw.d1);
        digitMap.put(2, R.raw.d2);
        digitMap.put(3, R.raw.d3);
        digitMap.put(4, R.raw.d4);
        digitMap.put(5, R.raw.d5);
        digitMap.put(6, R.raw.d6);
        digitMap.put(7, R.raw.d7);
        digitMap.put(8, R.raw.d8);
        digitMap.put(9, R.raw.d9);
        digitMap.put(10, R.raw.d10);
        digitMap.put(11, R.raw.d11);
        digitMap.put(12, R.raw.d12);
        digitMap.put(13, R.raw.d13);
        digitMap.put(14, R.raw.d14);
        digitMap.put(15, R.raw.d15);
        digitMap.put(16, R.raw.d16);
        digitMap.put(17, R.raw.d17);
        digitMap.put(18, R.raw.d18);
        digitMap.put(19, R.raw.d19);
        digitMap.put(20, R.raw.d20);
        digitMap.put(30, R.raw.d30);
        digitMap.put(40, R.raw.d40);
        digitMap.put(50, R.raw.d50);
        digitMap.put(60, R.raw.d60);
        digitMap.put(70, R.raw.d70);
        digitMap.put(80, R.raw.d80);
        digitMap.put(90, R.raw.d90);
        digitMap.put(100, R.raw.d100);
        digitMap.put(200, R.raw.d200);
        digitMap.put(300, R.raw.d300);
        digitMap.put(400, R.raw.d400);
        digitMap.put(500, R.raw.d500);
        digitMap.put(600, R.raw.d600);
        digitMap.put(700, R.raw.d700);
        digitMap.put(800, R.raw.d800);
        digitMap.put(900, R.raw.d900);
    }

    public void playSingle(int sId) {

        if (isBlocked) {
            Log.d("skat", "игнорируем воспроизведение, проигрывается список");
            return;
        }
        // Reached only when no list is playing, so this release stops just an earlier single
        // sound.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        // MediaPlayer.create returns null when the resource cannot be prepared; in that case
        // nothing plays and no listener is set.
        mp = MediaPlayer.create(context, sId);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer arg0) {
                    try {
                        // Uses the field rather than arg0, so it releases whatever player is
                        // current when playback finishes.
                        if (mp != null) {
                            mp.release();
                        }
                        mp = null;
                    } catch (Exception e) {
                        Log.e("skat", "Проблемы при воспроизведении одиночного звука");
                    }

                }
            });

            try {
                mp.start();
            } catch (Exception e) {
                Log.e("skat", "Проблемы при началом воспроизведении одиночного звука");
            }
        }
    }

    public void playFile(String soundPath) {

    }

    public void playSound(int sId) {

        // Does not check isBlocked, because nextSound calls this method for every list entry after
        // the first.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(context, sId);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer arg0) {
                    try {
                        if (mp != null) {
                            mp.release();
                        }
                        mp = null;
                        // Each completion advances the list, so the whole sequence plays from a
                        // chain of callbacks.
                        nextSound();
                    } catch (Exception e) {
                        Log.e("skat", "Проблемы при воспроизведении звука");
                    }

                }
            });
            mp.start();
        }
    }

    private void nextSound() {
        // Null entries, which getSoundForDigit yields for unmapped keys, are skipped by recursing
        // to the next index.
        ++curPos;
        if (curPos >= playList.size()) {
            Log.d("skat", "Плейлист воспроизведения закончен, снимаем блокировку");
            isBlocked = false;
            curPos = 0;
            return;
        } else {
            Integer sid = playList.get(curPos);
            if (sid != null) {
                playSound(sid);
            } else {
                nextSound();
            }
        }

    }

    public void playList(List<Integer> sIds) {
        // An empty list is ignored and leaves isBlocked unchanged; otherwise the caller's list is
        // kept by reference, so later changes to it affect what plays.
        if (sIds.size() == 0) return;
        isBlocked = true;
        playList = sIds;
        curPos = 0;
        playSound(sIds.get(0));
    }

    private HashMap<Integer, Integer> digitMap = new HashMap<Integer, Integer>();

    /**
     * Returns null for 0. For 1234 the result is one, tysacha, d200, d30, d4, rublya.
     */
    public List<Integer> numberSeq(Integer count) {

        List<Integer> res = null;

        if (count == 0) return res;

        res = new ArrayList<Integer>();

        // For 1234 the parts are digit1 4, digit2 3, digitC 34, digit3 2 and digit4 1; digit4
        // holds every digit above the hundreds.
        int digit1 = count % 10;

        int digit2 = (count % 100) / 10;

        int digitC = count % 100; //с позиции разряда десятков в связке с разрядом единиц

        int digit3 = (count % 1000) / 100;

        int digit4 = count / 1000;

        if (digit4 > 0) {
            // For 21000, d20 is added first and digit4 becomes 1, which then gives one and
            // tysacha.
            if (digit4 > 19) {
                res.add(getSoundForDigit((digit4 / 10) * 10)); //добавляем полные десятки тысяч
                digit4 = digit4 % 10;
            }
            // Reached with digit4 from 10 to 19, because the step above has already reduced any
            // larger value to a single digit; 15000 gives d15 and tysach.
            if (digit4 > 9 && digit4 < 20) {
                res.add(getSoundForDigit(digit4));
                res.add(R.raw.tysach);
            } else if (digit4 == 1) {
                res.add(R.raw.one);
                res.add(R.raw.tysacha);
            } else if (digit4 > 1 && digit4 < 5) {
                // For 2 the word comes from R.raw.two instead of d2, in the same way that 1 uses
                // R.raw.one.
                if (digit4 == 2) {
                    res.add(R.raw.two);
                } else {
                    res.add(getSoundForDigit(digit4));
                }

                res.add(R.raw.tysachi);
            } else {
                if (digit4 > 0) res.add(getSoundForDigit(digit4)); //добавляем тысяч + еще доп. слово + добавляем случай когда digit 5 до 9 - n ТЫСЯЧ
                res.add(R.raw.tysach);
            }
        }
        //сотни если не ноль
        if (digit3 > 0) {
            res.add(getSoundForDigit(digit3 * 100));
        }
        //проверка на десятки
        //если десятков >=2 то
        if (digit2 >= 2) {
            res.add(getSoundForDigit(digit2 * 10)); //добавляем полные десятки
            if (digit1 > 0) {
                res.add(getSoundForDigit(digit1));
            }
        } else if (digit2 >= 1) { //если десятки 1, то особый разговор
            // Values 11 to 19 have their own entries and always end in rubley, so the method
            // returns at once: 15 gives d15 and rubley.
            if (digitC > 10 && digitC < 20) { //если с десятками двухзначное
                res.add(getSoundForDigit(digitC));
                res.add(R.raw.rubley);
                return res; //возвращаем, лишнее точно не добавим

            } else { //здесь только число 10
                // Here digitC is exactly 10, giving d10; digit1 is 0, so the ending below is
                // rubley.
                res.add(getSoundForDigit(digit2 * 10));
            }
        } else if (digit1 > 0) { //десятков нет, только единицы
            res.add(getSoundForDigit(digit1));
        }
        //рубли добавляем
        if (digit1 == 1) {
            res.add(R.raw.rubl);
        } else if ((digit1 < 5 & digit1 > 1)) {
            res.add(R.raw.rublya);
        } else {
            res.add(R.raw.rubley);
        }

        return res;
    }

    private Integer getSoundForDigit(int digit) {
        // Returns null for any key not put in the constructor; nextSound skips such entries when
        // they reach a play list.
        return digitMap.get(digit);
    }
}
