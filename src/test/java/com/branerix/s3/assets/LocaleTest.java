/*
 * Loads the profile-list page from the assets through LocaleUtil for three locales. en and fr_FR
 * both get the English page, and zh_CN gets the Chinese one.
 */
package com.branerix.s3.assets;

import static org.junit.Assert.assertTrue;

import com.branerix.secconnect.util.LocaleUtil;

import org.junit.Test;

public class LocaleTest extends AppTestBase {

    private String page(String locale) throws Exception {
        StringBuilder page = new StringBuilder();
        // loadPage appends the page's text to the builder it is given.
        LocaleUtil.loadPage(page, app().getAssets(), "lsconnect/auth/profileList.html", locale);
        return page.toString();
    }

    @Test
    public void pagesTakeTheBestMatchingLocale() throws Exception {
        assertTrue(page("en").contains("<h1>Profiles</h1>"));
        String zh = page("zh_CN");
        assertTrue(zh, zh.contains("<h1>配置文件</h1>") && zh.contains("<button>添加</button>"));
        assertTrue(page("fr_FR").contains("<h1>Profiles</h1>"));
    }
}
