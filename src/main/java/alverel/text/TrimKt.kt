package alverel.text

open class TrimKt : StringsBaseExt() {

    companion object {
        /**
         * Returns a subsequence of this char sequence having leading and trailing whitespace removed.
         */
        @JvmStatic
        fun CharSequence.trim(): CharSequence {
            // Scans inward from both ends, first advancing start and then pulling end back, so
            // each character is tested at most once.
            var start = 0
            var end = length - 1
            var startFound = false

            while (start <= end) {
                val index = if (!startFound) start else end
                val char = this[index]
                // Counts a character as trimmable when either check is true, so no-break spaces
                // are removed along with ordinary whitespace.
                val match = Character.isWhitespace(char) || Character.isSpaceChar(char)

                if (!startFound) {
                    if (!match) startFound = true
                    else start += 1
                } else {
                    if (!match) break
                    else end -= 1
                }
            }

            // On an empty or all-blank input, start ends at end + 1, so this returns an empty
            // subsequence instead of throwing.
            return subSequence(start, end + 1)
        }
    }
}
