// Stand-in for libGDX's AndroidApplicationConfiguration, under the name the launcher uses: the
// launcher sets none of its fields, so it carries none.
package backend;

public class ApplicationConfig {
}
