package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored purchase. state holds the purchase's bit flags (1, 2, 4, 8, 0x10).
 */
@Entity(tableName = "purchases")
class PurchaseRecord(
    @PrimaryKey val purchaseToken: String,
    val productId: String,
    val state: Int,
    /** The verification token the purchase server issued for it; null until verified. */
    val token: String? = null,
)
