package calderia.loli.minecraft.auth;

import java.util.Map;

/**
 * A game account. The launcher's own data travels in properties; identifier tells stored accounts
 * apart.
 */
public record Account(String username,
                      String token,
                      String uuid,
                      Map<String, String> properties,
                      String userType,
                      String xboxUserId,
                      String identifier) {
}
