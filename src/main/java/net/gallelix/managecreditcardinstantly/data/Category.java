/*
 * Maps a category's stored key, an English name such as "Dining", to a localized display name and
 * an icon, and back again. localize and toKey are inverse lookups over the same fixed set of keys.
 * Each returns its input unchanged when nothing matches, so keys outside the set pass through both
 * directions untouched. getIcon builds a tinted layered icon for known keys and hands other keys
 * to ThumbnailLoader. getLocalizedNames keeps its list in a static cache.
 */
package net.gallelix.managecreditcardinstantly.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import net.gallelix.managecreditcardinstantly.R;

/**
 * Transaction category.
 */

public class Category {

    /**
     * The defaults describe the "Other" category with an id of -1 until values are assigned.
     */
    public int categoryId = -1;
    public String name = "Other";
    public int sortOrder;

    /**
     * Cached result of getLocalizedNames, shared by all instances and null until the first call.
     */
    public static List<String> names;

    /**
     * Resolves a known key to its string resource in the context's locale, so "Petrol" gives the
     * category_petrol string. An unknown name is returned as is rather than failing. The match is
     * case-sensitive, so "dining" is not matched, and a null name throws because a switch on a
     * String dereferences it.
     */
    public static String localize(Context context, String name) {
        int resId;
        switch (name) {
            case "Dining":
                resId = R.string.category_dining;
                break;
            case "Petrol":
                resId = R.string.category_petrol;
                break;
            case "Cinema":
                resId = R.string.category_cinema;
                break;
            case "Online":
                resId = R.string.category_online;
                break;
            case "Travel":
                resId = R.string.category_travel;
                break;
            case "Fashion":
                resId = R.string.category_fashion;
                break;
            case "Groceries":
                resId = R.string.category_groceries;
                break;
            case "Household":
                resId = R.string.category_household;
                break;
            case "Entertainment":
                resId = R.string.category_entertainment;
                break;
            case "Healthcare":
                resId = R.string.category_healthcare;
                break;
            case "Telecommunication":
                resId = R.string.category_telecommunication;
                break;
            case "Insurance":
                resId = R.string.category_insurance;
                break;
            case "Education":
                resId = R.string.category_education;
                break;
            case "Accommodation":
                resId = R.string.category_accommodation;
                break;
            case "Transportation":
                resId = R.string.category_transportation;
                break;
            case "Loans":
                resId = R.string.category_loans;
                break;
            case "Shopping and retail":
                resId = R.string.category_shopping_and_retail;
                break;
            case "Payment":
                resId = R.string.category_payment;
                break;
            case "Other":
                resId = R.string.category_other;
                break;
            default:
                return name;
        }
        return context.getString(resId);
    }

    public String getName(Context context) {
        return localize(context, this.name);
    }

    /**
     * Each known key pairs a background color with a white glyph through buildIcon; "Payment" uses
     * the green status color instead of a category color. Keys not listed fall through to
     * ThumbnailLoader.loadThumbnail with the raw key.
     */
    public Drawable getIcon(Context context) {
        switch (this.name) {
            case "Dining":
                return buildIcon(context, R.color.colorCategoryDining, R.drawable.ic_restaurant_white_48dp);
            case "Petrol":
                return buildIcon(context, R.color.colorCategoryPetrol, R.drawable.ic_local_gas_station_white_48dp);
            case "Cinema":
                return buildIcon(context, R.color.colorCategoryCinema, R.drawable.ic_local_movies_white_48dp);
            case "Online":
                return buildIcon(context, R.color.colorCategoryOnline, R.drawable.ic_computer_white_48dp);
            case "Travel":
                return buildIcon(context, R.color.colorCategoryTravel, R.drawable.ic_flight_white_48dp);
            case "Fashion":
                return buildIcon(context, R.color.colorCategoryFashion, R.drawable.ic_accessibility_white_48dp);
            case "Groceries":
                return buildIcon(context, R.color.colorCategoryGroceries, R.drawable.ic_local_grocery_store_white_48dp);
            case "Household":
                return buildIcon(context, R.color.colorCategoryHousehold, R.drawable.ic_home_white_48dp);
            case "Entertainment":
                return buildIcon(context, R.color.colorCategoryEntertainment, R.drawable.ic_local_bar_white_48dp);
            case "Healthcare":
                return buildIcon(context, R.color.colorCategoryHealthcare, R.drawable.ic_local_hospital_white_48dp);
            case "Telecommunication":
                return buildIcon(context, R.color.colorCategoryTelecommunications, R.drawable.ic_phone_android_white_48dp);
            case "Insurance":
                return buildIcon(context, R.color.colorCategoryInsurance, R.drawable.ic_loyalty_white_48dp);
            case "Education":
                return buildIcon(context, R.color.colorCategoryEducation, R.drawable.ic_school_white_48dp);
            case "Accommodation":
                return buildIcon(context, R.color.colorCategoryAccommodation, R.drawable.ic_location_city_white_48dp);
            case "Transportation":
                return buildIcon(context, R.color.colorCategoryTransportation, R.drawable.ic_airport_shuttle_white_48dp);
            case "Loans":
                return buildIcon(context, R.color.colorCategoryLoans, R.drawable.ic_account_balance_white_48dp);
            case "Shopping and retail":
                return buildIcon(context, R.color.colorCategoryShoppingAndRetail, R.drawable.ic_shopping_basket_white_48dp);
            case "Payment":
                return buildIcon(context, R.color.colorStatusGreen, R.drawable.ic_attach_money_white_48dp);
            case "Other":
                return buildIcon(context, R.color.colorCategoryOther, R.drawable.ic_card_travel_white_48dp);
        }
        return net.gallelix.managecreditcardinstantly.utils.ThumbnailLoader.loadThumbnail(this.name);
    }

    /**
     * Builds the list on the first call and reuses it afterwards, so the strings stay in the
     * locale of the first context even if the locale later changes. It holds 18 entries in a fixed
     * order that differs from the switch order, and it does not include "Other".
     */
    public static List<String> getLocalizedNames(Context context) {
        if (names == null) {
            names = new ArrayList<String>();
            names.add(Category.localize(context, "Dining"));
            names.add(Category.localize(context, "Petrol"));
            names.add(Category.localize(context, "Cinema"));
            names.add(Category.localize(context, "Online"));
            names.add(Category.localize(context, "Travel"));
            names.add(Category.localize(context, "Fashion"));
            names.add(Category.localize(context, "Groceries"));
            names.add(Category.localize(context, "Household"));
            names.add(Category.localize(context, "Insurance"));
            names.add(Category.localize(context, "Education"));
            names.add(Category.localize(context, "Healthcare"));
            names.add(Category.localize(context, "Entertainment"));
            names.add(Category.localize(context, "Accommodation"));
            names.add(Category.localize(context, "Transportation"));
            names.add(Category.localize(context, "Telecommunication"));
            names.add(Category.localize(context, "Shopping and retail"));
            names.add(Category.localize(context, "Loans"));
            names.add(Category.localize(context, "Payment"));
        }
        return names;
    }

    /**
     * Loads the icon_category layer drawable, paints its shape layer with the color and puts the
     * glyph into its drawable layer, so one layer resource serves every category. Returns null
     * when the layer resource cannot be loaded. The casts require icon_category to be a
     * LayerDrawable whose shape layer is a GradientDrawable.
     */
    private Drawable buildIcon(Context context, int backgroundRes, int imageRes) {
        LayerDrawable categoryDrawable = (LayerDrawable)ResourcesCompat.getDrawable(
                context.getResources(), R.drawable.icon_category, null);
        if (categoryDrawable != null) {
            int color = ResourcesCompat.getColor(context.getResources(), backgroundRes, null);
            GradientDrawable shape = (GradientDrawable)categoryDrawable.findDrawableByLayerId(R.id.icon_category_shape).mutate();
            shape.setColor(color);
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), imageRes, null);
            categoryDrawable.setDrawableByLayerId(R.id.icon_category_drawable, drawable);
            return categoryDrawable;
        }
        return null;
    }

    /**
     * Reverses localize by comparing the name against each category string in the current locale,
     * so the displayed Dining string returns "Dining". The comparison is exact and case-sensitive;
     * a name that matches none, such as a custom category, is returned unchanged. A null name
     * throws on the first equals.
     */
    public static String toKey(Context context, String localizedName) {
        if (localizedName.equals(context.getString(R.string.category_dining))) {
            return "Dining";
        } else if (localizedName.equals(context.getString(R.string.category_petrol))) {
            return "Petrol";
        } else if (localizedName.equals(context.getString(R.string.category_cinema))) {
            return "Cinema";
        } else if (localizedName.equals(context.getString(R.string.category_online))) {
            return "Online";
        } else if (localizedName.equals(context.getString(R.string.category_travel))) {
            return "Travel";
        } else if (localizedName.equals(context.getString(R.string.category_fashion))) {
            return "Fashion";
        } else if (localizedName.equals(context.getString(R.string.category_groceries))) {
            return "Groceries";
        } else if (localizedName.equals(context.getString(R.string.category_household))) {
            return "Household";
        } else if (localizedName.equals(context.getString(R.string.category_entertainment))) {
            return "Entertainment";
        } else if (localizedName.equals(context.getString(R.string.category_healthcare))) {
            return "Healthcare";
        } else if (localizedName.equals(context.getString(R.string.category_telecommunication))) {
            return "Telecommunication";
        } else if (localizedName.equals(context.getString(R.string.category_insurance))) {
            return "Insurance";
        } else if (localizedName.equals(context.getString(R.string.category_education))) {
            return "Education";
        } else if (localizedName.equals(context.getString(R.string.category_accommodation))) {
            return "Accommodation";
        } else if (localizedName.equals(context.getString(R.string.category_transportation))) {
            return "Transportation";
        } else if (localizedName.equals(context.getString(R.string.category_loans))) {
            return "Loans";
        } else if (localizedName.equals(context.getString(R.string.category_shopping_and_retail))) {
            return "Shopping and retail";
        } else if (localizedName.equals(context.getString(R.string.category_payment))) {
            return "Payment";
        } else if (localizedName.equals(context.getString(R.string.category_other))) {
            return "Other";
        } else {
            return localizedName;
        }
    }
}
