select c.CONTEXT_ID as device, c.rttMonCtrlAdminTable$entryIndex as testIndex, c.rttMonCtrlAdminTable$rttMonCtrlAdminTag as tag,
c.rttMonCtrlAdminTable$rttMonCtrlAdminOwner as testOwner, c.rttMonCtrlAdminTable$rttMonCtrlAdminRttType as rttType,
c.rttMonCtrlAdminTable$rttMonCtrlAdminFrequency as frequency, c.rttMonCtrlAdminTable$rttMonCtrlAdminTimeout as timeout,
c.rttMonCtrlAdminTable$rttMonCtrlAdminThreshold as threshold, c.rttMonCtrlAdminTable$rttMonCtrlAdminStatus as status
from users.*.devices.*:rttMonCtrlAdminTable as c
where c.CONTEXT_ID = ? and c.rttMonCtrlAdminTable$entryIndex = ?
