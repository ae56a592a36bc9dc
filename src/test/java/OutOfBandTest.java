import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The out-of-band phone validation against the game server stand-in (stubs/GameServer) started
 * in this JVM with the method "outofband": the server confirms the phone outside the game, and the
 * account dialog asks it whether the account is validated, before and after the confirmation.
 */
public class OutOfBandTest {

    @Test
    public void theAccountIsValidatedOnceTheServerConfirmsThePhone() throws Exception {
        GameServer server = new GameServer();
        server.validation = "outofband";
        HttpServer http = OnlinePlay.serve("/services/adapter/", server);
        try {
            OnlinePlay.start(http.getAddress().getPort());
            Emu.toMenu();
            // a new account with its own café
            OnlinePlay.newPlayer("OOB");
            OnlinePlay.goOnline(76);
            OnlinePlay.toMap();
            // My account, the phone number: the server will confirm it (screen 94)
            OnlinePlay.myAccount();
            OnlinePlay.validatePhone("5550100");
            Emu.waitFor("the notice", () -> Emu.screen() == 3 && Emu.menuScreen() == 94);
            assertEquals(OnlinePlay.flat(Resources.text(467)), OnlinePlay.text(OnlinePlay.dialog()));
            assertEquals(1, DCLonely.getLoginType());
            OnlinePlay.softUntil(Emu.SOFT_LEFT, 1001);
            // not validated yet: the account stays waiting, without a PIN
            OnlinePlay.myAccount();
            askWhetherValidated();
            assertEquals(1, DCLonely.getLoginType());
            String shown = OnlinePlay.text(OnlinePlay.dialog());
            assertTrue(shown, shown.contains(OnlinePlay.flat(Resources.text(464))));
            // the owner confirms the phone; asked again, the account is validated and shows its PIN
            server.confirm("OOB");
            askWhetherValidated();
            assertEquals(3, DCLonely.getLoginType());
            assertEquals(server.accounts.get("OOB").pin, DCLonely.getPasscode());
            shown = OnlinePlay.text(OnlinePlay.dialog());
            assertTrue(shown, shown.contains(Resources.format(Resources.text(460), new String[] {DCLonely.getPasscode()}))
                    && shown.contains(OnlinePlay.flat(Resources.text(465))));
        } finally {
            http.stop(0);
        }
    }

    /** From My account (82): the account menu (97), its second item asks the server (request 39), back on 82. */
    private static void askWhetherValidated() throws Exception {
        OnlinePlay.softUntil(Emu.SOFT_LEFT, 97);
        OnlinePlay.choose(515, "the request", () -> Emu.screen() == 39);
        Emu.waitFor("my account", () -> Emu.screen() == 3 && Emu.menuScreen() == 82);
    }
}
