/*
 * Lazily builds one shared BranchLinkGenerator on first access, using lazy's default synchronized
 * initialization.
 */
package app.deeplink

object LinkGeneratorHolder {
  val generator: LinkGenerator by lazy(LinkGeneratorFactory.instance)
}

internal class LinkGeneratorFactory : () -> LinkGenerator {
  companion object {
    val instance = LinkGeneratorFactory()
  }
  override fun invoke(): LinkGenerator {
    return BranchLinkGenerator()
  }
}
