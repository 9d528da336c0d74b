/*
 * Plain holder for one category: its id, its name and the ON/OFF choice made in the setting
 * dialog. Choice starts at NONE and changes only through setChoice.
 */
package jp.lorvavo.nagisa.android.matome.woman.model;

/**
 * Category of sites, with the ON/OFF choice made in the category setting dialog.
 */
public class Category {

    /**
     * Choice in the category setting dialog. NONE means nothing is chosen.
     */
    public enum Choice {
        /**
         * Default of every new Category, so an untouched dialog row reads as neither ON nor OFF.
         */
        NONE,
        ON,
        OFF
    }

    /** ID */
    private long id;
    /** カテゴリ名 */
    private String name;
    /** 選択状態 */
    private Choice choice = Choice.NONE;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Choice getChoice() {
        return choice;
    }

    public void setChoice(Choice choice) {
        this.choice = choice;
    }
}
