/*
 * Wraps ActiveAndroid Select queries as static lookups, one per table and key, plus a random
 * avatar colour helper that the member rows use. Nothing is cached: every call runs a fresh query,
 * and lists come back in table order unless orderBy is given. Server ids such as iduser, idgroup
 * and idcountry are matched in their own columns. UserGroup links, by contrast, are matched on
 * local row ids from getId().
 */
package com.lorbetix.conferencia.db;

import com.activeandroid.query.Select;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.model.Country;
import com.lorbetix.conferencia.model.GeneralSetting;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.GroupType;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.model.UserSuscription;
import com.lorbetix.conferencia.model.UserTmp;

import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static queries over the local database. Single-row lookups return null when nothing matches.
 */
public class AccessData {

    /**
     * These are colour resource ids, not colours; callers resolve them with
     * getResources().getColor.
     */
    private static final int[] avatarColors = {R.color.color_avatar_1, R.color.color_avatar_2,
            R.color.color_avatar_3, R.color.color_avatar_4, R.color.color_avatar_5, R.color.color_avatar_6};
    /**
     * One generator is shared by all calls to pickRandomColor.
     */
    private static final Random random = new Random();

    /**
     * The signed-in user is the row flagged isUser.
     */
    public static User getCurrentUser() {
        // The boolean flag is stored as 1. executeSingle returns the first matching row, or null
        // when none matches.
        return new Select().from(User.class).where("isUser = ?", 1).executeSingle();
    }

    public static UserTmp getUserTmp() {
        // Takes the first UserTmp row, with no filter.
        return new Select().from(UserTmp.class).executeSingle();
    }

    public static List<GroupType> getAllGroupTypes() {
        return new Select().from(GroupType.class).execute();
    }

    public static List<Language> getAllLanguages() {
        return new Select().from(Language.class).execute();
    }

    public static List<Group> getAllGroups() {
        return new Select().from(Group.class).execute();
    }

    public static List<UserGroup> getAllUserGroups() {
        return new Select().from(UserGroup.class).execute();
    }

    public static List<UserSuscription> getAllUserSuscriptions() {
        return new Select().from(UserSuscription.class).execute();
    }

    /**
     * Owned groups come first, so their rows are 0..countOwnedGroups(true)-1; each part by name.
     */
    public static List<Group> getSortedGroups() {
        // For example, owned groups "Zeta" and "Alfa" with a non-owned "Beta" come back as Alfa,
        // Zeta, Beta, and countOwnedGroups(true) is 2.
        return new Select().from(Group.class).orderBy("owner DESC, name").execute();
    }

    public static int countOwnedGroups(boolean owner) {
        // The boolean becomes 1 or 0 to match the stored flag.
        return new Select().from(Group.class).where("owner = ?", owner ? 1 : 0).count();
    }

    public static Group getGroupById(Long idgroup) {
        return new Select().from(Group.class).where("idgroup = ?", idgroup).executeSingle();
    }

    public static User getUserById(Long iduser) {
        return new Select().from(User.class).where("iduser = ?", iduser).executeSingle();
    }

    /**
     * The stored row with the same server id as the given user.
     */
    public static User findUser(User user) {
        // The given user must not be null. A user whose iduser is null matches nothing, because
        // SQL never finds NULL equal to a value.
        return getUserById(user.iduser);
    }

    /**
     * The number comes without '+' and is compared with the stored number without '+'.
     */
    public static User getUserByPhoneNumber(String phoneNumber) {
        // For example, a stored "+123" becomes "123" and matches the argument "123"; an argument
        // that still has its '+' matches nothing.
        return new Select().from(User.class)
                .where("REPLACE(isActiphoneNumberve, '+', '') = ?", phoneNumber).executeSingle();
    }

    /**
     * Both ids are local row ids (getId()), not server ids.
     */
    public static UserGroup getUserGroupByGroupAndUser(long groupRowId, long userRowId) {
        // ActiveAndroid joins the two where clauses with AND, so both the group and the user must
        // match.
        return new Select().from(UserGroup.class).where("GroupH = ?", groupRowId)
                .where("iduser = ?", userRowId).executeSingle();
    }

    public static List<UserGroup> getUserGroupsForGroup(Group group) {
        // The group must be saved already; an unsaved group has a null id and gets an empty list.
        return new Select().from(UserGroup.class).where("GroupH = ?", group.getId()).execute();
    }

    public static Country getCountryById(Long idcountry) {
        return new Select().from(Country.class).where("idcountry = ?", idcountry).executeSingle();
    }

    public static Country getCountryByShortDescription(String shortDescription) {
        return new Select().from(Country.class).where("shortDescription = ?", shortDescription).executeSingle();
    }

    public static List<Country> getActiveCountries() {
        // Only active countries are returned, in alphabetical order of description.
        return new Select().from(Country.class).where("isActive = ?", 1).orderBy("description").execute();
    }

    public static GroupType getGroupTypeById(Integer idgroupType) {
        return new Select().from(GroupType.class).where("idgroupType = ?", idgroupType).executeSingle();
    }

    public static GroupType getGroupTypeByName(String description) {
        return new Select().from(GroupType.class).where("description = ?", description).executeSingle();
    }

    public static Language getLanguageById(Integer idlanguage) {
        return new Select().from(Language.class).where("idlanguage = ?", idlanguage).executeSingle();
    }

    public static Language getLanguageByCode(String shortDescription) {
        return new Select().from(Language.class).where("shortDescription = ?", shortDescription).executeSingle();
    }

    /**
     * The language of the device when it is stored, else the first stored language.
     */
    public static Language getDefaultLanguage() {
        // Locale.getDefault().getLanguage() gives a code such as "es", which is matched against
        // shortDescription.
        Language language = getLanguageByCode(Locale.getDefault().getLanguage());
        if (language == null)
            language = new Select().from(Language.class).executeSingle();
        return language;
    }

    public static GeneralSetting getGeneralSettingByParameter(String parameter) {
        return new Select().from(GeneralSetting.class).where("parameter = ?", parameter).executeSingle();
    }

    /**
     * A colour resource id from the avatar palette.
     */
    public static int pickRandomColor() {
        // nextInt(6) gives 0 to 5, so every index is in range and each colour has an equal chance.
        return avatarColors[random.nextInt(avatarColors.length)];
    }
}
